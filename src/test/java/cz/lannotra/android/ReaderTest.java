/*
 * Exercises ReaderActivity on EPUB files opened directly by a view intent: from a file path, a
 * content URI, or a one-chapter book written on the spot with epublib. Helpers reach the options
 * menu the same way as the dashboard tests, step BookView forward chapter by chapter, read a
 * dialog fragment's list once its loading view is hidden, and find the page now scrolled into
 * view. Tests cover bookmarks, the table of contents, search with highlighting, display settings,
 * rendering of formatting, images and links, a recreated dialog and the up button.
 */
package cz.lannotra.android;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.activities.ReaderActivity;
import cz.lannotra.android.fragments.AddBookmarkFragment;
import cz.lannotra.android.tools.EpubURLSpan;
import cz.lannotra.android.views.BookView;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends AppTestBase {

    /**
     * Like the dashboard helper, but also asserts onCreateOptionsMenu returns true, so a menu the
     * activity would not show fails here.
     */
    private static Menu menu(ReaderActivity reader) {
        Menu menu = new MenuBuilder(reader);
        assertTrue(reader.onCreateOptionsMenu(menu));
        return menu;
    }

    private static void select(ReaderActivity reader, int id) {
        reader.onOptionsItemSelected(menu(reader).findItem(id));
        settle();
    }

    /**
     * Calls nextChapter until the read state reaches the index; it never goes back, so a target at
     * or below the current chapter does nothing, and it keeps looping if the index stops growing
     * short of the target.
     */
    private static void toChapter(BookView view, int index) {
        while (view.getReadState().getChapterIndex() < index) {
            view.nextChapter();
            settle();
        }
    }

    /**
     * Polls until the dialog's loading view is hidden so the list is complete, then returns the
     * dialog's list.
     */
    private ListView dialogList(ReaderActivity reader) {
        waitFor(() -> dialogFragment(reader).getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        return dialogFragment(reader).getView().findViewById(R.id.list);
    }

    /**
     * Builds the row view from the adapter and clicks it, with the position also used as the id,
     * then settles so the click's effect is in place.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /**
     * Rows come straight from the adapter, so rows off screen count too; each row contributes its
     * first text.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    /** The text of the page shown now. */
    private static CharSequence shownPage(BookView view) {
        // The shown page is the child whose left edge equals the pager's horizontal scroll; e.g.
        // with pages 1000 wide and scrollX 2000 it is the child at left 2000.
        for (int i = 0; i < view.getChildCount(); i++) {
            View page = view.getChildAt(i);
            if (page.getLeft() == view.getScrollX()) {
                return ((TextView) page).getText();
            }
        }
        // Reached when no child lines up with the scroll position.
        throw new AssertionError("no page shown");
    }

    /**
     * Answers the content-URI test: each query returns one row whose single column is the absolute
     * path of the file in stubs/store named by the URI's last segment, whatever the projection
     * names; MatrixCursor.addRow throws if the projection has other than one column.
     */
    public static class FilesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{new File("stubs/store/" + uri.getLastPathSegment()).getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the EPUB MIME type, whatever file it names.
            return "application/epub+zip";
        }

        /**
         * Writes are not served: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void opensAnEpubFileFromAPathOrAContentUri() {
        // The manifest must route an EPUB view intent to ReaderActivity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(viewSample().getData(), "application/epub+zip");
        assertEquals(ReaderActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ReaderActivity reader = openReader(viewSample()).get();
        assertEquals("The Long Journey", reader.getSupportActionBar().getTitle());
        assertEquals("1/4", ((TextView) reader.findViewById(R.id.chapterNumber)).getText().toString());

        // Registers the provider under the authority files.test so the content URI below resolves
        // to it.
        Robolectric.buildContentProvider(FilesProvider.class).create("files.test");
        // river.epub read through the provider opens as By the River and the reader stays open.
        ReaderActivity fromContent = openReader(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files.test/river.epub"))).get();
        assertFalse(fromContent.isFinishing());
        assertEquals("By the River", fromContent.getSupportActionBar().getTitle());
    }

    @Test
    public void bookmarksAreAddedJumpedToAndRemoved() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        // At chapter index 1 the add dialog will propose that chapter's name.
        toChapter(view, 1);
        select(reader, R.id.bookmarks);
        ListView list = dialogList(reader);
        // With no bookmarks the list holds only the add row.
        assertEquals(Arrays.asList("Add bookmark"), rows(list));
        clickRow(list, 0);

        View add = dialogFragment(reader).getView();
        EditText name = add.findViewById(R.id.bookmark_name);
        // The proposed name is Section 2, the name of the chapter shown.
        assertEquals("Section 2", name.getText().toString());
        // An empty name is refused with the required-field error.
        name.setText("");
        add.findViewById(R.id.submit).performClick();
        assertEquals("This field is required", String.valueOf(name.getError()));
        name.setText("Chapter one");
        add.findViewById(R.id.submit).performClick();
        settle();
        // The same list, still open, now shows the new bookmark above the add row.
        assertEquals(Arrays.asList("Chapter one", "Add bookmark"), rows(list));

        dialogFragment(reader).dismiss();
        // From chapter index 3, clicking the bookmark returns to chapter index 1.
        toChapter(view, 3);
        select(reader, R.id.bookmarks);
        clickRow(dialogList(reader), 0);
        assertEquals(1, view.getReadState().getChapterIndex());

        select(reader, R.id.bookmarks);
        list = dialogList(reader);
        // A long click on the bookmark row opens a popup whose Remove item deletes it from the
        // book view and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        clickPopupItem(reader, "Remove");
        assertTrue(view.getBookmarks().isEmpty());
        assertEquals(Arrays.asList("Add bookmark"), rows(list));
    }

    @Test
    public void contentsListTheTocIndentedAndOpenChaptersAndAnchors() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        // Tapping the chapter label opens the contents, the same dialog as the toc menu item.
        reader.findViewById(R.id.chapterNumber).performClick();
        ListView list = dialogList(reader);
        // Nested entries are indented by five spaces; the last one points into chapter index 3.
        assertEquals(Arrays.asList("Title page", "Chapter 1", "Part Two", "     Chapter 2", "     The Long Journey"), rows(list));
        // Row 1, Chapter 1, opens chapter index 1.
        clickRow(list, 1);
        assertEquals(1, view.getReadState().getChapterIndex());

        select(reader, R.id.toc);
        // Row 4 targets an anchor: chapter index 3 opens past its start and the shown page holds
        // the anchor's text.
        clickRow(dialogList(reader), 4);
        assertEquals(3, view.getReadState().getChapterIndex());
        assertTrue(view.getReadState().getChapterPercentage() > 0);
        frames(view);
        assertTrue(shownPage(view).toString().contains("Here is the anchor."));
    }

    /** Opens an EPUB of one chapter with the body given and the resources beside it, and no contents. */
    private ReaderActivity openChapter(String body, Resource... resources) throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle("One Chapter");
        for (Resource resource : resources) {
            book.addResource(resource);
        }
        // The body is wrapped in a minimal html page and added to the spine, but no contents
        // entries are made.
        book.addResource(new Resource(("<html><body>" + body + "</body></html>").getBytes(), "only.xhtml"));
        book.getSpine().addResource(book.getResources().getByHref("only.xhtml"));
        // Written to a temporary file and opened through a file URI in a view intent.
        File file = File.createTempFile("plain", ".epub");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new EpubWriter().write(book, out);
        }
        return openReader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
    }

    @Test
    public void aBookWithoutContentsSaysSo() throws Exception {
        ReaderActivity reader = openChapter("<p>Only text.</p>");
        select(reader, R.id.toc);
        // Called only for its wait, so the no-contents text is read after loading ends.
        dialogList(reader);
        assertTrue(texts(dialogFragment(reader).getView()).contains("This book has no table of contents"));
    }

    @Test
    public void searchFindsAccentedTextPerChapterAndPageAndHighlightsIt() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        Menu menu = menu(reader);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // Two characters are refused with a toast; search needs at least three.
        search.setQuery("ků", true);
        assertEquals("Type at least 3 characters", ShadowToast.getTextOfLatestToast());

        // The upper-case query matches the lower-case text, accents included.
        search.setQuery("KŮŇ", true);
        settle();
        ListView list = dialogList(reader);
        List<String> chapters = rows(list);
        // Results come per chapter: two chapters, each row ending with its match count in
        // brackets, 4 for the first, and a second text line with a snippet.
        assertEquals(2, chapters.size());
        assertTrue(chapters.get(0), chapters.get(0).endsWith("(4)"));
        assertTrue(texts(list.getAdapter().getView(0, null, list)).get(1).contains("Příliš žluťoučký kůň"));

        // Clicking a chapter lists its matches page by page; clicking the last page opens chapter
        // index 3 on it.
        clickRow(list, 1);
        list = dialogList(reader);
        assertTrue(rows(list).get(0).startsWith("Page 1 ("));
        int pages = list.getAdapter().getCount();
        clickRow(list, pages - 1);
        assertEquals(3, view.getReadState().getChapterIndex());
        frames(view);
        Spanned page = (Spanned) shownPage(view);
        // The match is marked with a BackgroundColorSpan whose range covers kůň.
        BackgroundColorSpan[] highlights = page.getSpans(0, page.length(), BackgroundColorSpan.class);
        assertTrue(highlights.length > 0);
        assertTrue(page.subSequence(page.getSpanStart(highlights[0]), page.getSpanEnd(highlights[0])).toString().contains("kůň"));

        // Collapsing the search view clears the highlights.
        menu.findItem(R.id.search).collapseActionView();
        settle();
        assertTrue(view.getHighlights().isEmpty());
    }

    @Test
    public void displaySettingsChangeSizeColoursAndPadding() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        toChapter(view, 2);
        // Page count at the current size, compared after the text grows.
        int pages = view.getRealPages();

        select(reader, R.id.display_settings);
        // One press of plus sets the text size to 23 and the chapter splits into more pages.
        dialogFragment(reader).getView().findViewById(R.id.text_size_plus).performClick();
        settle();
        assertEquals(23f, app.getTextSize(), 0);
        assertTrue(view.getRealPages() > pages);

        select(reader, R.id.display_settings);
        dialogFragment(reader).getView().findViewById(R.id.big_page_padding).performClick();
        settle();
        // Pages carry the bookPage tag; the big padding option applies the big_page_padding
        // dimension as the left padding.
        TextView page = view.findViewWithTag("bookPage");
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.big_page_padding), page.getPaddingLeft());

        select(reader, R.id.display_settings);
        dialogFragment(reader).getView().findViewById(R.id.night_colors).performClick();
        settle();
        page = view.findViewWithTag("bookPage");
        // Night colours give opaque white text, ARGB 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, page.getCurrentTextColor());

        select(reader, R.id.display_settings);
        View settings = dialogFragment(reader).getView();
        // The user text colour button stays hidden until user colours is chosen.
        assertEquals(View.GONE, settings.findViewById(R.id.user_text_color).getVisibility());
        settings.findViewById(R.id.user_colors).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.user_text_color).getVisibility());
        settings.findViewById(R.id.user_text_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        SeekBar red = find(picker.getWindow().getDecorView(), SeekBar.class);
        // 0x80 set on the first SeekBar of the picker shows in bits 16 to 23 of the chosen ARGB
        // colour, the red channel.
        red.setProgress(0x80);
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        int chosen = app.getUserTextColor();
        assertEquals(0x80, (chosen >> 16) & 0xFF);
        // The chosen colour becomes the current text colour and is applied to the shown page.
        assertEquals(chosen, app.getTextColor());
        assertEquals(chosen, ((TextView) view.findViewWithTag("bookPage")).getCurrentTextColor());
    }

    @Test
    public void pagesShowFormattingImagesStylesheetsAndLinks() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        toChapter(view, 1);
        Spanned page = (Spanned) shownPage(view);
        String text = page.toString();
        // The page text holds a no-break space U+00A0 and an en dash U+2013 among the plain
        // characters.
        assertTrue(text, text.contains("salt & pepper\u00a0\u2013 \"both\"."));
        // The span over the first letter of bold makes it bold.
        StyleSpan bold = page.getSpans(text.indexOf("bold"), text.indexOf("bold") + 1, StyleSpan.class)[0];
        assertEquals(android.graphics.Typeface.BOLD, bold.getStyle());
        // The chapter's single image becomes one ImageSpan.
        assertEquals(1, page.getSpans(0, page.length(), ImageSpan.class).length);
        // A foreground colour 0xFFAA0000 covers the styled note.
        ForegroundColorSpan styled = page.getSpans(text.indexOf("styled note"), text.indexOf("styled note") + 1, ForegroundColorSpan.class)[0];
        assertEquals(0xFFAA0000, styled.getForegroundColor());

        EpubURLSpan[] links = page.getSpans(0, page.length(), EpubURLSpan.class);
        // links[1] leads outside the book and starts an activity with its address; links[0] is
        // internal and jumps to the anchor in chapter index 3, past its start.
        links[1].onClick(view);
        assertEquals("http://example.com/", shadowOf(reader).getNextStartedActivity().getDataString());
        links[0].onClick(view);
        waitFor(() -> view.getReadState().getChapterIndex() == 3);
        settle();
        frames(view);
        assertTrue(view.getReadState().getChapterPercentage() > 0);
        assertTrue(shownPage(view).toString().contains("Here is the anchor."));
    }

    @Test
    public void imagesSizedInDecimalUnitsAreShown() throws Exception {
        // A 41 by 41 PNG; the img's decimal width 2.5em and height 12.5px are both accepted and
        // the drawable's bounds come out 25 by 25.
        Bitmap dot = Bitmap.createBitmap(41, 41, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        ReaderActivity reader = openChapter("<p><img src=\"dot.png\" width=\"2.5em\" height=\"12.5px\"/> A dot.</p>", new Resource(png.toByteArray(), "dot.png"));
        Spanned page = (Spanned) shownPage(reader.fragment.getBookView());
        ImageSpan[] images = page.getSpans(0, page.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(new Rect(0, 0, 25, 25), images[0].getDrawable().getBounds());
    }

    @Test
    public void anAddBookmarkDialogRecreatedBySystemClosesInsteadOfCrashing() {
        // Opens the add-bookmark dialog and recreates the activity; afterwards no
        // AddBookmarkFragment may remain, so the dialog is closed rather than rebuilt.
        ActivityController<ReaderActivity> controller = openReader(viewSample());
        select(controller.get(), R.id.bookmarks);
        clickRow(dialogList(controller.get()), 0);
        ReaderActivity again = controller.recreate().get();
        settle();
        assertFalse(again.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AddBookmarkFragment));
    }

    @Test
    public void homeBringsTheDashboardForward() {
        ReaderActivity reader = openReader(viewSample()).get();
        BookView view = reader.fragment.getBookView();
        // A middle tap shows the action bar so its up button is visible.
        touch(view, view.getWidth() / 2, 200, view.getWidth() / 2);
        ArrayList<View> home = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(home, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, home.size());
        assertTrue(home.get(0).isShown());
        home.get(0).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        // Up starts DashboardActivity with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings a running
        // dashboard forward rather than stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
