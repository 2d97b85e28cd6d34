/*
 * Runs a search defined by subclasses off the UI thread and shows either the results or an
 * empty-results notice. The constructor normalizes the query. refresh cancels any running search
 * and starts a new AsyncSearch, whose performSearch fills items in the background. On the UI
 * thread, onPostExecute then shows noResults or calls showResults.
 */
package cz.lannotra.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.BookSearchResult;
import cz.lannotra.android.views.BookView;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Zobrazuje vysledky vyhledavani.
 * 
 */
public abstract class SearchFragment extends BaseFragment
{
    /**
     * performSearch runs on a worker thread, while showResults and the view changes run on the UI
     * thread.
     */
    class AsyncSearch extends AsyncTask<Void, Void, Void>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            performSearch();
            return null;
        }
        
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            //pokud nejsou zadne vysledky, zobrazi oznameni, jinak zobrazi vysledky
            if(items == null || items.isEmpty())
            {
                list.setVisibility(View.GONE);

                TextView textView = (TextView) noResults.findViewById(R.id.text);
                // The empty-results text is set to the platform's primary_text_dark color.
                textView.setTextColor(activity.application.getResources().getColor(android.R.color.primary_text_dark));

                noResults.setVisibility(View.VISIBLE);
            }
            else
                showResults();

            loading.setVisibility(View.GONE);
        }
    }
    
    protected BookView bookView;
    
    protected String query;
    
    /**
     * Kept so that a new search can cancel the one still running.
     */
    protected AsyncSearch asyncSearch;

    /**
     * Starts as an empty list for subclasses to fill during performSearch.
     */
    protected ArrayList<BookSearchResult> items = new ArrayList<>();

    /**
     * Leaves bookView and query null.
     */
    public SearchFragment() {}

    /**
     * NFD splits accented letters into a base letter and combining marks, and the regex then
     * removes the marks: "Příliš" becomes "prilis". A null query makes normalize throw.
     */
    public SearchFragment(BookView bookView, String query)
    {
        this.bookView = bookView;
        //odstrani diakritiku a prevede dotaz na mala pismena
        this.query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentView = (ViewGroup)inflater.inflate(R.layout.list, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void refresh()
    {
        super.refresh();
        search();
    }
    
    private void search()
    {
        cancelSearch();
        asyncSearch = new AsyncSearch();
        asyncSearch.execute();
    }

    private void cancelSearch()
    {
        // cancel(true) interrupts the old task, and a cancelled AsyncTask skips onPostExecute, so
        // only the newest search updates the views.
        if (asyncSearch != null)
            asyncSearch.cancel(true);
    }
    
    public ArrayList<BookSearchResult> getItems()
    {
        return items;
    }

    public abstract void performSearch();
    public abstract void showResults();
}
