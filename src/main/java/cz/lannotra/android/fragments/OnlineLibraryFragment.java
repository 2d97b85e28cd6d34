package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.LibraryAdapter;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.gson.BooksResponse;
import cz.lannotra.android.entities.gson.JsonResponse;
import cz.lannotra.android.interfaces.OnSuccessListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Zobrazuje seznam online knih ktere jsou prirazeny k uzivatelskemu profilu.
 * 
 */
public class OnlineLibraryFragment extends LibraryFragment
{
    private LoginFragment loginFragment;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The grid layout is put in fragmentView before delegating, and the base class's return
        // value is passed back unchanged.
        fragmentView = (ViewGroup)inflater.inflate(R.layout.grid, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    //v metode refresh() je definovane chovani fragmentu pri obnoveni
    @Override
    public void refresh()
    {
        // Chooses between fetching and showing: an empty list counts the same as no list, so an
        // empty library is fetched again on every refresh.
        super.refresh();

        //pokud nejsou nactene online knihy, provede jejich stazeni a zobrazeni
        if (getItems() == null || getItems().isEmpty())
        {
            downloadOnlineLibrary();
        }
        //jinak pouze zobrazi online knihy
        else
        {
            showOnlineLibrary();
        }
    }
    
    protected void initViews()
    {
        super.initViews();
        
        //nastaveni nacitaciho oznameni
        loading.setBackgroundResource(R.color.white_dim);

        //nastaveni oznameni o neexistujicich vysledcich
        // Sets the default empty-state text. The error code -32008 branch in downloadOnlineLibrary
        // later replaces it with R.string.no_books.
        TextView textView = (TextView)noResults.findViewById(R.id.text);
        textView.setText(R.string.empty_online_library);
    }
    
    /**
    * Zobrazi online knihy do gridu a konfuguruje jeho chovani
    */
    private void showOnlineLibrary()
    {
        // Returns when views are not set up yet. Books stored by a response that arrives before
        // then are shown by the next refresh, because getItems() is then non-empty.
        if (grid == null)
        {
            return;
        }
        
        //pokud je seznam nactenych knih neprazdny
        if (getItems() != null && !getItems().isEmpty())
        {
            //po 500ms nastavi fokus na grid
            grid.postDelayed(new Runnable()
            {
                // Focus is requested 500 ms after the grid is shown. The runnable is posted to the
                // grid, so it runs on the UI thread.
                @Override
                public void run()
                {
                    grid.requestFocus();
                }
            }, 500);
            
            //pokud adapter jeste neexistuje vytvori jej a nastavi gridu
            if (adapter == null)
            {
                // The adapter is created once and reused. Later refreshes only notify it that the
                // book list changed.
                adapter = new LibraryAdapter(this);
                grid.setAdapter(adapter);
            }
            //jinak nastavi adapter gridu, pokud jej nema, a promitne zmeny seznamu knih do gridu
            else
            {
                // The field can still hold an adapter that the grid does not have, so it is
                // reattached before notifying.
                if (grid.getAdapter() == null)
                    grid.setAdapter(adapter);

                adapter.notifyDataSetChanged();
            }
            
            grid.setVisibility(View.VISIBLE);
            
            // Both listeners are set again on every call. Each call replaces the previous
            // listener, so none pile up.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    //stahne nebo otevre zvolenou online knihu ke cteni
                    LibraryBook libraryBook = getItems().get(position);
                    // The position indexes getItems() directly, so the grid must show the same
                    // list in the same order.
                    startDownload(libraryBook);
                }
            });

            //pri dlouhem stisku ikony stazene knihy zobrazi kontextovou nabidku knihy, jinak spusti stazeni
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    LibraryBook libraryBook = getItems().get(position);

                    // Only a downloaded book gets the context menu. Any other book goes through
                    // the normal download flow, including the format check.
                    if (activity.application.getDownloadedBooks().contains(libraryBook))
                        showBookContextMenu(libraryBook, view);
                    else
                        startDownload(libraryBook);
                    
                    // Returning true consumes the long press, so no click fires after it.
                    return true;
                }
            });
            
            noResults.setVisibility(View.GONE);
        }
        //pokud je seznam nactenych knih prazdny
        else
        {
            grid.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }
    }
    
    /**
    * Zkontroluje jestli lze kniha stahnout a po potvrzeni uzivatelem spusti jeji stazeni,
    * pripadne ji otevre ke cteni, pokud uz je stazena.
    * <p>Pokud nelze kniha stahnout, odpovidajicim zpusobem informuje uzivatele.</p>
    */
    private void startDownload(final LibraryBook libraryBook)
    {
        //pokud epub kniha nema format ePub, informuje uzivatele
        if(!libraryBook.isEpub())
        {
            activity.application.showBadFormatDialog(activity);
        }
        //pokud epub kniha ma format ePub
        else
        {
            //seznam stahovanych knih
            ArrayList<LibraryBook> enqueuedBooks = activity.application.getEnqueuedBooks();

            //pokud tento seznam knih existuje a zvolena kniha je v nem obsazena, informuje uzivatele
            if(enqueuedBooks != null && enqueuedBooks.contains(libraryBook))
            {
                // A book already in the download queue is not queued a second time. A null queue
                // counts as empty.
                Toast.makeText(activity.application, getString(R.string.book_downloading), Toast.LENGTH_LONG).show();
            }
            //pokud seznam stahovanych knih neexistuje nebo v nem zvolena kniha neni
            else
            {
                //kniha je jiz stazena, proto ji otevre ke cteni
                if (activity.application.getDownloadedBooks().contains(libraryBook))
                {
                    readBook(libraryBook);
                }
                //kniha neni stazena a pokus o jeji stazeni informuje uzivatele dotazem
                else 
                {
                    // The download URL is requested only after the user confirms in the dialog.
                    activity.showQuestion(getString(R.string.sure_to_download, libraryBook.getTitle()),
                        getString(R.string.download), () -> getBookDownloadUrl(libraryBook), false);
                }
            }
        }
    }

    
    /**
     * Nacte online knihy uzivateli.
     * <p>Pokud uzivatel neni dosud prihlasen, zobrazi prihlasovaci formular
     * ci pokud jsou prihlasovaci udaje ulozene lokalne, provede prihlaseni.<br>
     * Pokud je uzivatel prihlasen, nacte jeho online knihy.</p>
     */
    public void downloadOnlineLibrary()
    {
        // Does nothing when detached from the activity or application.
        if(activity == null || activity.application == null) 
            return;

        //pokud je uzivatel prihlasen nacte a zobrazi jeho online knihy
        if(activity.application.getSessionId() != null && !activity.application.getSessionId().isEmpty())
        {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("session", activity.application.getSessionId());
            
            OnSuccessListener onSuccess = json ->
            {
                // The anonymous TypeToken subclass keeps the full generic type, so Gson can build
                // the nested result.
                Type type = new TypeToken<JsonResponse<BooksResponse>>(){}.getType();
                JsonResponse<BooksResponse> responseObject = activity.application.getGson().fromJson(json, type);
                
                //pokud JSON odpoved neobsahuje chybu aktualizuje seznam knih a ten zobrazi
                if(responseObject.getError() == null)
                {
                    // When there is no error, getResult() is assumed to be non-null.
                    activity.application.setOnlineBooks(responseObject.getResult().getBooks());
                    showOnlineLibrary();
                }
                //pokud JSON odpoved obsahuje chybu informuje uzivatele
                else
                {
                    //uzivatel nema zadne online knihy
                    if(responseObject.getError().getCode() == -32008)
                    {
                        // Setting an empty, non-null list hides the grid and the error view.
                        // Because the list is empty, the next refresh fetches again.
                        activity.application.setOnlineBooks(new ArrayList<>());
                        TextView textView = (TextView)noResults.findViewById(R.id.text);
                        textView.setText(R.string.no_books);
                        grid.setVisibility(View.GONE);
                        error.setVisibility(View.GONE);
                        noResults.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Any other error code is reported through showError, and the error view
                        // replaces the grid.
                        activity.application.showError(activity, responseObject.getError());
                        grid.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                    }
                }
                
                //vymaze cache ion knihoven
                Ion.getDefault(activity).getCache().clear();
            };
            
            activity.sendApiRequest("book.get_user_books", parameters, onSuccess, loading);
        }
        //pokud uzivatel neni prihlasen pokousi se zjistit jestli ma v zarizeni ulozene prihlasovaci udaje
        else
        {
            // The grid stays hidden and the empty-state text shows until login completes.
            grid.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);

            //pokud mame v zarizeni ulozene prihlasovaci udaje pokousi se o prihlaseni uzivatele na server
            if (activity.application.getUsername() != null && !activity.application.getUsername().isEmpty()
                    && activity.application.getPassword() != null && !activity.application.getPassword().isEmpty())
            {
                // After a successful login, refresh runs again with the new session, which
                // downloads the library. The options menu is then rebuilt.
                login(() ->
                {
                    this.refresh();
                    activity.invalidateOptionsMenu();
                });
            }
            //pokud nemame v zarizeni ulozene prihlasovaci udaje zobrazi prihlasovaci dialog
            else
            {
                // Without stored credentials, the user logs in through a dialog. Its callback does
                // the same follow-up as the stored-credential login.
                loginFragment = new LoginFragment(() ->
                {
                    this.refresh();
                    activity.invalidateOptionsMenu();
                });

                activity.showFragmentDialog(loginFragment, true);
            }
        }
    }

    /**
    * @return vraci seznam online knih
    */
    @Override
    public ArrayList<LibraryBook> getItems()
    {
        // Returns null when detached, so every caller checks for null as well as empty.
        if (activity != null && activity.application != null)
            return activity.application.getOnlineBooks();
        return null;
    }
}
