/*
 * Checks rules of the reader's own classes: how LibraryComparator orders books in each sorting
 * mode, how ReadState computes and compares progress, how JHGTools unpacks a book's encrypted tar,
 * and how BookChapter splits text into pages that fit a TextView. Books are built from JSON
 * through the app's Gson by libraryBook. Test tars are written with jtar and encrypted by
 * saveEncrypted over the book's file, so the next unpack reads them in place of the downloaded
 * one. The app, login, download and dashboard helpers come from AppTestBase.
 */
package cz.lannotra.android;

import android.text.StaticLayout;
import android.widget.TextView;

import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.entities.BookChapter;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.tools.JHGTools;
import cz.lannotra.android.tools.LibraryComparator;
import cz.lannotra.android.tools.LibraryComparator.SortingMode;
import cz.lannotra.android.tools.StaticLayoutFactory;

import org.apache.commons.ssl.OpenSSL;
import org.junit.Test;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RulesTest extends AppTestBase {

    /**
     * Values are pasted into the JSON unescaped, so they must hold no quote or backslash. A
     * negative progress sets no read state; otherwise the state has one chapter, whose percentage
     * is the given progress.
     */
    private LibraryBook libraryBook(String id, String title, String author, long validity, float progress) {
        LibraryBook book = app.getGson().fromJson("{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"author\":\"" + author + "\",\"validity\":" + validity + "}", LibraryBook.class);
        if (progress >= 0) {
            ReadState state = new ReadState();
            state.setTotalChapters(1);
            state.setChapterPercentage(progress);
            book.setReadState(state);
        }
        return book;
    }

    /**
     * Sorts a copy with the app's comparator and returns the ids in the resulting order, so each
     * assertion compares plain id lists.
     */
    private List<String> sorted(SortingMode mode, LibraryBook... books) {
        List<LibraryBook> list = new ArrayList<>(Arrays.asList(books));
        list.sort(new LibraryComparator(app, mode));
        List<String> ids = new ArrayList<>();
        list.forEach(book -> ids.add(book.getId()));
        return ids;
    }

    @Test
    public void libraryComparatorSortsByEachMode() {
        LibraryBook a = libraryBook("1", "alpha", "Zeman", 4102358400000L, 0.2f);
        LibraryBook b = libraryBook("2", "Beta", "novák", 0, -1);
        LibraryBook c = libraryBook("3", "gamma", "Adler", 1580428800000L, 0.9f);
        // alpha, Beta, gamma in that order shows case is ignored; a case-sensitive compare would
        // put Beta first, as 'B' precedes 'a'.
        assertEquals(Arrays.asList("1", "2", "3"), sorted(SortingMode.TITLE, c, b, a));
        // Authors also ignore case: Adler, novák, Zeman, where a plain compare would put Zeman
        // before novák.
        assertEquals(Arrays.asList("3", "2", "1"), sorted(SortingMode.AUTHOR, a, b, c));
        // Highest progress first, 0.9 then 0.2, and the book with no read state last.
        assertEquals(Arrays.asList("3", "1", "2"), sorted(SortingMode.PROGRESS, b, a, c));
        // Validity ascends, so the book with 0 comes first.
        assertEquals(Arrays.asList("2", "3", "1"), sorted(SortingMode.VALIDITY, a, c, b));

        // The comparator reads these app lists, so the adds must precede sorting: downloaded
        // first, then enqueued, then a book in neither.
        app.getUnsortedDownloadedBooks().add(c);
        app.getEnqueuedBooks().add(a);
        assertEquals(Arrays.asList("3", "1", "2"), sorted(SortingMode.DOWNLOADS, b, a, c));
    }

    @Test
    public void readStateProgressAndEquality() {
        ReadState state = new ReadState();
        state.setTitle("mark");
        state.setTotalChapters(4);
        state.setChapterIndex(2);
        state.setChapterPercentage(0.5f);
        // 0.625 equals (index 2 + 0.5 of the chapter) / 4 chapters; the text form rounds it to 63
        // %.
        assertEquals(0.625f, state.getRawProgress(), 0.0001);
        assertEquals("63 %", state.getProgress(app));

        // Equality ignores total chapters but not the chapter percentage.
        ReadState other = state.clone();
        other.setTotalChapters(9);
        assertEquals(state, other);
        other.setChapterPercentage(0.6f);
        assertNotEquals(state, other);
    }

    @Test
    public void decryptAndUnpackReadsTheStoresFileAndRefusesEntriesOutsideTheBook() throws Exception {
        DashboardActivity dashboard = loginAs("reader", "secret");
        download(dashboard, "1001");
        LibraryBook book = app.getDownloadedBooks().get(0);
        JHGTools.decryptAndUnpackFile(book, app.getAesPassword());
        assertTrue(book.getEpubFile().getName().endsWith(".epub"));
        assertTrue(book.getDecryptedMetadata().startsWith("Buyer: reader"));

        // A single entry named ../evil.txt points at the parent of the unpacked folder; unpacking
        // must throw IOException and create nothing there.
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        File outside = new File(new File(book.getUnpackedFolderPath()).getParentFile(), "evil.txt");
        File payload = File.createTempFile("evil", ".txt");
        try (TarOutputStream out = new TarOutputStream(tar)) {
            out.putNextEntry(new TarEntry(payload, "../evil.txt"));
        }
        saveEncrypted(book, tar);
        try {
            JHGTools.decryptAndUnpackFile(book, app.getAesPassword());
            fail("an entry outside the book's folder was unpacked");
        } catch (IOException expected) {
            assertFalse(outside.exists());
        }
    }

    /** Saves the tar as the book's file, encrypted as the store sends it. */
    private void saveEncrypted(LibraryBook book, ByteArrayOutputStream tar) throws Exception {
        // The last argument asks for raw bytes rather than base64.
        try (FileOutputStream out = new FileOutputStream(book.getEncryptedFileName())) {
            out.write(OpenSSL.encrypt("aes-256-cbc", app.getAesPassword().toCharArray(), tar.toByteArray(), false));
        }
    }

    @Test
    public void aBookWithFoldersIsUnpackedFoundAndDeletedWhole() throws Exception {
        DashboardActivity dashboard = startDashboard();
        LibraryBook book = libraryBook("1001", "Folders", "", 0, -1);
        // Nothing was downloaded, so the folder for the encrypted file is made by hand before
        // saveEncrypted writes into it.
        new File(book.getEncryptedFileName()).getParentFile().mkdirs();
        File folder = Files.createTempDirectory("extra").toFile();
        File note = new File(folder, "note.txt");
        Files.write(note.toPath(), "a note".getBytes());
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(tar)) {
            // A directory entry, then a file inside it whose six written bytes become note.txt's
            // content.
            out.putNextEntry(new TarEntry(folder, "extra/"));
            out.putNextEntry(new TarEntry(note, "extra/note.txt"));
            out.write("a note".getBytes());
        }
        saveEncrypted(book, tar);
        JHGTools.decryptAndUnpackFile(book, app.getAesPassword());
        assertEquals("a note", new String(Files.readAllBytes(new File(book.getUnpackedFolderPath(), "extra/note.txt").toPath())));
        // No .txt may be found although extra/note.txt exists.
        assertNull("a folder is no file", JHGTools.findFileEndingWith(book.getUnpackedFolderPath(), ".txt"));

        // Deletion must remove the unpacked folder together with its subfolder.
        dashboard.deleteBook(book);
        assertFalse(new File(book.getUnpackedFolderPath()).exists());
    }

    @Test
    public void youtubeIdIsNullWithoutAVideo() {
        // The id is the v parameter with its dash kept; text with no video link gives null.
        assertEquals("abc-1", JHGTools.getYoutubeId("https://www.youtube.com/watch?v=abc-1"));
        assertNull(JHGTools.getYoutubeId("no video here"));
    }

    @Test
    public void chapterPagesJoinToTheTextAndFitTheView() {
        TextView target = new TextView(app);
        target.setTextSize(18);
        target.setPadding(20, 20, 20, 20);
        // 320 by 470 minus 20 padding per side leaves a 280 by 430 text area, the width and height
        // limit checked for each page below.
        target.layout(0, 0, 320, 470);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("Paragraph ").append(i).append(" of a chapter that is longer than one page of the reader.\n");
        }
        BookChapter chapter = new BookChapter();
        chapter.loadText(text, "Title", target, null);
        assertTrue(chapter.getTotalPages() > 2);
        StringBuilder joined = new StringBuilder();
        for (int page = 0; page < chapter.getTotalPages(); page++) {
            CharSequence pageText = chapter.getTextForPage(page);
            joined.append(pageText);
            StaticLayout layout = new StaticLayoutFactory().create(pageText, target.getPaint(), 280, target.getLineSpacingExtra());
            // A page's height is the bottom of the line holding its last character, so each page
            // checked here must be non-empty.
            int height = layout.getLineBottom(layout.getLineForOffset(pageText.length() - 1));
            assertTrue("page " + page + " is " + height + " high", height <= 430);
        }
        // Joined pages must give the text back exactly, so paging neither drops nor repeats
        // characters.
        assertEquals(text.toString(), joined.toString());

        // Empty text still makes one page, holding an empty string.
        chapter.loadText("", "Title", target, null);
        assertEquals(1, chapter.getTotalPages());
        assertEquals("", chapter.getTextForPage(0).toString());
    }
}
