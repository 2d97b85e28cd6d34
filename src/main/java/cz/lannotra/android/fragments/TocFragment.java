/*
 * Builds an indented, flat list from an EPUB's table of contents and lets the reader jump to an
 * entry. Each refresh starts an AsyncTask. Its onPreExecute shows the loading view, and
 * doInBackground walks the book's TOC references recursively into items. onPostExecute then either
 * shows a no-TOC message or binds a TocAdapter along with a click handler. That handler opens the
 * entry's href in the BookView and dismisses the fragment.
 */
package cz.lannotra.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.lannotra.android.R;
import cz.lannotra.android.adapters.TocAdapter;
import cz.lannotra.android.entities.TocItem;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.views.BookView;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

public class TocFragment extends BaseFragment {
    /**
     * Shared by the background build, the adapter (through getItems) and the click handler, which
     * maps a clicked position straight to an index here.
     */
    private ArrayList<TocItem> items = new ArrayList<TocItem>();
    private BookView bookView;

    /**
     * Leaves bookView null, so buildToc returns at once and the empty-list message is shown.
     */
    public TocFragment() {
    }

    public TocFragment(BookView bookView) {
        this.bookView = bookView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceStatus) {
        fragmentView = (ViewGroup) inflater.inflate(R.layout.list, parent, false);

        return super.onCreateView(inflater, parent, savedInstanceStatus);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Every refresh starts a new background build of the whole list.
        buildAndRenderToc();
    }
    
    private void buildAndRenderToc() {
        new AsyncBuildAndRenderToc().execute();
    }

    private void buildToc() {
        try {
            // This return comes before items is cleared, so entries from an earlier build stay in
            // place.
            if(bookView == null || bookView.getBook() == null || bookView.getBook().getTableOfContents() == null || bookView.getBook().getTableOfContents().getTocReferences() == null) {
                return;
            }

            // Cleared before rebuilding so repeated refreshes don't append duplicate entries.
            items.clear();

            addReferences(bookView.getBook().getTableOfContents().getTocReferences(), 0);
        }
        catch(Exception e) {
            JHGTools.logError(e);
            try {
                Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
                dismiss();
            }
            catch(Exception e2) {
                JHGTools.logError(e2);
            }
        }
    }

    /**
     * Depth-first and pre-order: each entry is added before its children, which follow at level +
     * 1. Indentation grows by five per level, so a level 2 entry passes 10 to addSpaces.
     */
    private void addReferences(List<TOCReference> references, int level) {
        try {
            if(references != null && !references.isEmpty()) {
                for(TOCReference reference : references) {
                    TocItem item = new TocItem();

                    String title = reference.getTitle();

                    // An empty title falls back to the book title. A purely numeric one such as
                    // "3" becomes the chapter_number string formatted with it. The exact text
                    // "Title page" is replaced by the title_page string.
                    if(title == null || title.isEmpty()) {
                        title = bookView.getBook().getTitle();
                    }
                    else {
                        if(JHGTools.isNumeric(title)) {
                            title = activity.application.getString(R.string.chapter_number, title);
                        }
                        else if(title.equals("Title page")) {
                            title = activity.application.getString(R.string.title_page);
                        }
                    }

                    item.setTitle(JHGTools.addSpaces(title, level * 5));
                    item.setHref(reference.getCompleteHref());

                    items.add(item);

                    addReferences(reference.getChildren(), level + 1);
                }
            }
        }
        catch(Exception e) {
            JHGTools.logError(e);
            // The list is built off the UI thread; the message and dismiss run on it.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity.application, R.string.data_error, Toast.LENGTH_LONG).show();
                dismiss();
            });
        }
    }

    class AsyncBuildAndRenderToc extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            buildToc();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A book with no TOC entries hides the list and shows no_toc_available in the
            // noResults view.
            if(items == null || items.isEmpty()) {
                list.setVisibility(View.GONE);
                final TextView text = (TextView) noResults.findViewById(R.id.text);
                text.setTextColor(activity.application.getResources().getColor(android.R.color.primary_text_dark));
                text.setText(R.string.no_toc_available);
                noResults.setVisibility(View.VISIBLE);
            }
            else {
                list.setAdapter(new TocAdapter(TocFragment.this));
                list.setVisibility(View.VISIBLE);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    TocItem item = items.get(position);
                    bookView.findAndOpenHref(item.getHref());
                    dismiss();
                });
            }

            loading.setVisibility(View.GONE);
        }
    }

    public ArrayList<TocItem> getItems() {
        return items;
    }
}
