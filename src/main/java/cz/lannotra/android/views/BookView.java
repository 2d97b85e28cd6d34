/*
 * Shows an EPUB book one chapter at a time as a swipeable pager. A background task converts the
 * current chapter's HTML to styled text with HtmlSpanner and splits it into pages with
 * BookChapter, measuring against the dummy text view. The adapter adds a placeholder item before
 * the pages when a previous chapter exists and after them when a next chapter exists. Selecting a
 * placeholder loads that neighbouring chapter. The reading position (chapter index plus
 * percentage) and the bookmarks are stored as JSON in shared preferences, keyed by the book's
 * first identifier or its title. init must run before any other method, because it sets the book,
 * the read state and the views that everything else uses.
 */
package cz.lannotra.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.osbcp.cssparser.CSSParser;
import com.osbcp.cssparser.Rule;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.BookChapter;
import cz.lannotra.android.entities.ChapterBundle;
import cz.lannotra.android.entities.ReadState;
import cz.lannotra.android.fragments.BookPageFragment;
import cz.lannotra.android.fragments.ReaderFragment;
import cz.lannotra.android.interfaces.OnTextViewLoadedListener;
import cz.lannotra.android.interfaces.SimpleCallbackListener;
import cz.lannotra.android.tools.CSSLinkHandler;
import cz.lannotra.android.tools.EpubHighlight;
import cz.lannotra.android.tools.EpubImageHandler;
import cz.lannotra.android.tools.EpubLinkHandler;
import cz.lannotra.android.tools.EpubURLSpan;
import cz.lannotra.android.tools.JHGTools;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nightwhistler.htmlspanner.FontFamily;
import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SystemFontResolver;
import net.nightwhistler.htmlspanner.css.CSSCompiler;
import net.nightwhistler.htmlspanner.css.CompiledRule;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.util.IOUtil;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

public class BookView extends ViewPager {

    private static final int UI_ANIMATION_DURATION = 250;
    private static final long HIDE_UI_DELAY = 2000;
    /**
     * Static, so these fields are shared by every BookView instance: starting a load or link
     * lookup in any instance cancels the one that is still running.
     */
    private static AsyncLoadChapter asyncLoadChapter;
    private static AsyncFindAndOpenHref asyncFindAndOpenHref;
    private PagerAdapter pagerAdapter;
    public ReaderFragment fragment;
    private Book book;
    /**
     * Page texts of the current chapter only. They are cleared when a load starts and refilled on
     * the UI thread when a chapter or link task publishes its results.
     */
    private ArrayList<CharSequence> pages = new ArrayList<>();
    private SeekBar chapterSeek;
    private ReadState readState;
    /**
     * True until the first chapter finishes loading, so that load hides the UI at once instead of
     * after the usual delay.
     */
    private boolean loadingFirst;
    /**
     * Copy of the last ACTION_DOWN event, compared with ACTION_UP to tell a tap from a swipe.
     */
    private MotionEvent downMotionEvent;
    /**
     * Largest movement in pixels, on each axis, that still counts as a tap. init replaces this
     * default with the system touch slop.
     */
    private int clickThreshold = 10;
    private View loading;
    private HtmlSpanner htmlSpanner;
    private ArrayList<EpubHighlight> highlights = new ArrayList<>();
    /**
     * Compiled stylesheet rules, cached by the URL passed to getCssRules.
     */
    private Map<String, List<CompiledRule>> cssRules = new HashMap<>();
    private ArrayList<ReadState> bookmarks;
    private SimpleCallbackListener onChapterLoadedListener;
    /**
     * Text view that pages are measured against. Its height must be known before a chapter can be
     * split into pages, which is why init waits for it to lay out.
     */
    private TextView dummyView;
    private ViewGroup navigationBar;
    private HideUiLaterHandler hideUiLaterHandler = new HideUiLaterHandler();
    private SimpleCallbackListener onPauseEventListener;
    private EpubImageHandler epubImageHandler;

    public BookView(Context context) {
        this(context, null);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Real pages plus placeholders: two for a middle chapter, and one otherwise (a trailing one in
     * the first chapter, a leading one in the last). Example: a middle chapter with 10 pages gives
     * 12 items, where items 0 and 11 are placeholders.
     */
    public int getTotalPages() {
        return pages.size() + (readState.getChapterIndex() > 0 && readState.getChapterIndex() < book.getContents().size() - 1 ? 2 : 1);
    }

    public int getRealPages() {
        return pages.size();
    }

    /**
     * Builds the cleaner used by HtmlSpanner. Pruning script and title tags keeps their text off
     * the pages.
     */
    private HtmlCleaner createHtmlCleaner() {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setAdvancedXmlEscape(true);
        props.setOmitXmlDeclaration(true);
        props.setOmitDoctypeDeclaration(false);
        props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setRecognizeUnicodeChars(true);
        props.setIgnoreQuestAndExclam(true);
        props.setUseEmptyElementTags(true);
        props.setPruneTags("script,title");

        return cleaner;
    }

    /**
     * Maps the generic font families to Android system typefaces, with serif as the default.
     */
    private SystemFontResolver createFontResolver() {
        SystemFontResolver fontResolver = new SystemFontResolver();
        fontResolver.setDefaultFont(new FontFamily("default", Typeface.SERIF));
        fontResolver.setSerifFont(new FontFamily("default", Typeface.SERIF));
        fontResolver.setSansSerifFont(new FontFamily("default", Typeface.SANS_SERIF));
        fontResolver.setMonoSpaceFont(new FontFamily("default", Typeface.MONOSPACE));

        return fontResolver;
    }

    /**
     * Wires the view to its fragment and book: it loads the saved state, styles the views, and
     * registers tag handlers for a, img and link. It also hooks the fragment's pause event so that
     * any load in progress is cancelled and the state saved. Must be called once before paging or
     * bookmarks are used.
     */
    public void init(ReaderFragment fragment, Book book, View loading, TextView dummyView, ViewGroup navigationBar, SimpleCallbackListener listener) {
        this.fragment = fragment;
        this.book = book;
        this.loading = loading;
        this.dummyView = dummyView;
        onChapterLoadedListener = listener;
        this.navigationBar = navigationBar;
        chapterSeek = (SeekBar) navigationBar.findViewById(R.id.chapterSeek);
        // Touch slop scaled to the device density replaces the fixed threshold of 10.
        clickThreshold = ViewConfiguration.get(fragment.activity.application).getScaledTouchSlop();
        loadReadStates();
        fragment.activity.application.applyStyle(this, dummyView, navigationBar, loading);

        epubImageHandler = new EpubImageHandler(dummyView, book, fragment.activity.application.getResources());
        htmlSpanner = new HtmlSpanner(createHtmlCleaner(), createFontResolver());
        htmlSpanner.registerHandler("a", new EpubLinkHandler(this));
        htmlSpanner.registerHandler("img", epubImageHandler);
        htmlSpanner.registerHandler("link", new CSSLinkHandler(this));
        // In low-memory mode no handler is registered for "image" tags, so only img tags get
        // images.
        if (!fragment.activity.application.isLowMemoryMode()) htmlSpanner.registerHandler("image", epubImageHandler);

        onPauseEventListener = () -> {
            cancelLoading();
            saveReadStates();
        };
        fragment.registerOnPauseEventListener(onPauseEventListener);

        // Set before the first loadChapter so that its onPostExecute hides the UI immediately.
        loadingFirst = true;
        // Pagination needs the dummy view's height. If it is not laid out yet, the load waits for
        // the first layout pass with a non-zero height, and the listener is then removed so the
        // chapter loads only once.
        if (dummyView.getHeight() > 0) {
            loadChapter(readState.getChapterIndex(), dummyView);
        } else {
            dummyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (dummyView.getHeight() > 0) {
                        loadChapter(readState.getChapterIndex(), dummyView);
                        dummyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Re-applies the style, since font and size changes alter pagination, then re-paginates the
     * current chapter. The index is unchanged, so the saved percentage is kept and the reader
     * lands on the same relative spot.
     */
    public void reloadCurrentPage() {
        fragment.activity.application.applyStyle(this, dummyView, navigationBar, loading);
        loadChapter(readState.getChapterIndex(), dummyView);
    }

    /**
     * Either rebuilds the adapter (after a chapter change, or when none exists yet), which
     * recreates every page fragment, or only notifies it of changed data. Both paths jump to the
     * saved position and then report the chapter as loaded.
     */
    public void reloadAdapter(boolean chapterChanged) {
        if (chapterChanged || pagerAdapter == null) {
            setAdapter(pagerAdapter = new ScreenSlidePagerAdapter(fragment.activity.getSupportFragmentManager()));
            // The listener is detached while jumping to the saved position. Otherwise that jump
            // would fire onPageSelected, overwrite the percentage and could trigger a chapter load
            // from a placeholder.
            setOnPageChangeListener(null);
            moveToSavedPosition();
            setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    if (!isPlaceHolder(i)) {
                        // Converts the pager item to a page within the chapter by skipping the
                        // leading placeholder. Example: a middle chapter with 10 pages at item 3
                        // gives page 2, so the percentage becomes 0.2.
                        int page = readState.getChapterIndex() > 0 ? i - 1 : i;
                        readState.setChapterPercentage((float) page / (float) pages.size());
                    }
                    chapterSeek.setProgress(readState.getChapterIndex() > 0 ? getCurrentItem() - 1 : getCurrentItem());
                    // Landing on the leading placeholder loads the previous chapter, which opens
                    // at 100%. Landing on the last item while a next chapter exists loads that
                    // chapter, which opens at 0%.
                    if (i <= 0 && readState.getChapterIndex() > 0) {
                        previousChapter();
                    } else if (i >= getTotalPages() - 1 && readState.getChapterIndex() < book.getContents().size() - 1) {
                        nextChapter();
                    }
                    // Any page change restarts the auto-hide timer.
                    hideUiLaterHandler.hideUiLater();
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            onChapterLoadedListener.callback();
            saveReadStates();
        } else {
            pagerAdapter.notifyDataSetChanged();
            moveToSavedPosition();
            onChapterLoadedListener.callback();
        }
    }

    public void loadBookmark(ReadState readState) {
        loadBookmark(readState, false);
    }

    /**
     * When the bookmark is in the current chapter, its state is taken over and the adapter rebuilt
     * at its position. Otherwise the target chapter is loaded at the bookmark's percentage.
     * chapterChanged is passed through as isChapterChanged, so true keeps the current highlights
     * instead of clearing them.
     */
    public void loadBookmark(ReadState readState, boolean chapterChanged) {
        if (readState.getChapterIndex() == this.readState.getChapterIndex()) {
            this.readState = readState.clone();
            moveToSavedPosition();
            reloadAdapter(true);
        } else {
            loadChapter(readState.getChapterIndex(), dummyView, readState.getChapterPercentage(), chapterChanged);
        }
    }

    /**
     * Inverts the colours of every highlight recorded for page i: the text colour becomes the
     * background and the background colour becomes the text. Highlight offsets are positions
     * within that page's text.
     */
    private void highlightResults(int i, SpannableStringBuilder text) {
        if (highlights != null && !highlights.isEmpty() && text instanceof SpannableStringBuilder) {
            for (EpubHighlight highlight : highlights) {
                if (highlight.getPageIndex() == i) {
                    text.setSpan(new BackgroundColorSpan(fragment.activity.application.getTextColor()), highlight.getStart(), highlight.getEnd(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ForegroundColorSpan(fragment.activity.application.getBackgroundColor()), highlight.getStart(), highlight.getEnd(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Maps the saved percentage to a pager item. The cases are: first chapter at 0% gives item 0;
     * last chapter at 100% or more gives the last item; 0% gives item 1; 100% gives the item just
     * before the trailing placeholder. Otherwise the item is the rounded page, plus one when a
     * leading placeholder exists. Example: a middle chapter with 10 pages at 0.25 gives
     * round(2.5)=3, then item 4.
     */
    private void moveToSavedPosition() {
        int page = Math.round((float) pages.size() * readState.getChapterPercentage());
        page = readState.getChapterIndex() <= 0 && readState.getChapterPercentage() <= 0 ? 0 : readState.getChapterIndex() >= book.getContents().size() - 1 && readState.getChapterPercentage() >= 1 ? getTotalPages() - 1 : readState.getChapterPercentage() <= 0 ? 1 : readState.getChapterPercentage() >= 1 ? getTotalPages() - 2 : readState.getChapterIndex() > 0 ? Math.round((float) pages.size() * readState.getChapterPercentage()) + 1 : page;
        setCurrentItem(page, false);
    }

    /**
     * Loads the state under the same key that saveReadStates writes, so the two key derivations
     * must stay identical. A missing entry yields a ReadState parsed from an empty JSON object and
     * an empty bookmark list.
     */
    private void loadReadStates() {
        String id = book.getMetadata().getIdentifiers() != null && book.getMetadata().getIdentifiers().size() > 0 ? book.getMetadata().getIdentifiers().get(0).getValue() : book.getTitle();
        readState = fragment.activity.application.getGson().fromJson(fragment.activity.application.getPrefs().getString(id, "{}"), ReadState.class);
        Type bookmarksType = new TypeToken<ArrayList<ReadState>>() {
        }.getType();
        bookmarks = fragment.activity.application.getGson().fromJson(fragment.activity.application.getPrefs().getString(id + "_bookmarks", "[]"), bookmarksType);
    }

    /**
     * Pushes the state to the library entry when one is known, then stores the state and bookmarks
     * as JSON. apply() writes the preferences asynchronously.
     */
    public void saveReadStates() {
        if (fragment != null && fragment.getLibraryBook() != null) fragment.activity.application.updateReadState(fragment.getLibraryBook(), readState);
        String id = book.getMetadata().getIdentifiers() != null && book.getMetadata().getIdentifiers().size() > 0 ? book.getMetadata().getIdentifiers().get(0).getValue() : book.getTitle();
        SharedPreferences.Editor editor = fragment.activity.application.getEdit();
        editor.putString(id, fragment.activity.application.getGson().toJson(readState, ReadState.class));
        Type bookmarksType = new TypeToken<ArrayList<ReadState>>() {
        }.getType();
        editor.putString(id + "_bookmarks", fragment.activity.application.getGson().toJson(bookmarks, bookmarksType));
        editor.apply();
    }

    public TextView getDummyView() {
        return dummyView;
    }

    public HtmlSpanner getHtmlSpanner() {
        return htmlSpanner;
    }

    /**
     * Cancels the running chapter load with interruption. A cancelled AsyncTask skips
     * onPostExecute, so its pages are never published.
     */
    private void cancelLoading() {
        if (asyncLoadChapter != null) asyncLoadChapter.cancel(true);
    }

    /**
     * Core chapter load. A percentage of 0 or more is used as given. A negative one is derived
     * from the direction: 1 when moving to an earlier chapter, 0 when moving to a later one, and
     * kept as is for the same chapter. The comparison must run before setChapterIndex below,
     * because it reads the old index.
     */
    private void loadChapter(ChapterBundle chapterBundle, float percentage, boolean isChapterChanged) {
        if (!isChapterChanged) highlights.clear();
        cancelLoading();
        if (percentage >= 0) {
            readState.setChapterPercentage(percentage);
        } else {
            if (chapterBundle.getChapterIndex() < readState.getChapterIndex()) {
                readState.setChapterPercentage(1f);
            } else if (chapterBundle.getChapterIndex() > readState.getChapterIndex()) {
                readState.setChapterPercentage(0);
            }
        }

        // Always true here, so onPostExecute always rebuilds the adapter for the new chapter.
        chapterBundle.setChapterChanged(true);
        readState.setChapterIndex(chapterBundle.getChapterIndex());
        asyncLoadChapter = new AsyncLoadChapter();
        // execute runs onPreExecute synchronously, so pages are cleared and the adapter is
        // notified with the new chapter index already set.
        asyncLoadChapter.execute(chapterBundle);

    }

    private void loadChapter(int chapterIndex, TextView target, float percentage, boolean isChapterChanged) {
        ChapterBundle chapterBundle = new ChapterBundle();
        chapterBundle.setChapterIndex(chapterIndex);
        chapterBundle.setTargetView(target);
        loadChapter(chapterBundle, percentage, isChapterChanged);
    }

    private void loadChapter(int chapterIndex, TextView target) {
        // Passing -1 means the percentage is derived from the direction of the move.
        loadChapter(chapterIndex, target, -1, false);
    }

    /**
     * Placeholder items are: the last item in the first chapter, item 0 in the last chapter, and
     * both ends in a middle chapter. A one-chapter book takes the first branch, which marks its
     * last item.
     */
    private boolean isPlaceHolder(int i) {
        boolean isPlaceHolder = false;
        if (readState.getChapterIndex() <= 0) {
            if (i >= getTotalPages() - 1) {
                isPlaceHolder = true;
            }
        } else if (readState.getChapterIndex() >= book.getContents().size() - 1) {
            if (i == 0) {
                isPlaceHolder = true;
            }
        } else if (i == 0 || i >= getTotalPages() - 1) {
            isPlaceHolder = true;
        }
        return isPlaceHolder;
    }

    public void previousPage() {
        // The move is animated except on e-ink displays.
        setCurrentItem(getCurrentItem() - 1, !fragment.activity.application.isEink());
    }

    public void nextPage() {
        setCurrentItem(getCurrentItem() + 1, !fragment.activity.application.isEink());
    }

    public void previousChapter() {
        // Opens the previous chapter at its end, and does nothing in the first chapter.
        if (readState.getChapterIndex() > 0) loadChapter(readState.getChapterIndex() - 1, dummyView);
    }

    public void nextChapter() {
        // Opens the next chapter at its start, and does nothing in the last chapter.
        if (readState.getChapterIndex() < book.getContents().size() - 1) loadChapter(readState.getChapterIndex() + 1, dummyView);
    }

    /**
     * Also records the chapter count in the read state as a side effect.
     */
    public int getTotalChapters() {
        int chapters = book.getContents().size();
        readState.setTotalChapters(chapters);
        return chapters;
    }

    public ReadState getReadState() {
        return readState;
    }

    public void setReadState(ReadState readState) {
        this.readState = readState;
    }

    public Book getBook() {
        return book;
    }

    public ArrayList<ReadState> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(ArrayList<ReadState> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * Bookmarks a copy of the current state under the given name. It is added only when the list
     * holds no equal entry (by ReadState.equals), and is saved at once.
     */
    public void addBookmark(String name) {
        ReadState readState = this.readState.clone();
        readState.setTitle(name);
        if (!bookmarks.contains(readState)) {
            bookmarks.add(readState);
            saveReadStates();
        }
    }

    /**
     * Removes an equal bookmark if present and saves the list.
     */
    public void removeBookmark(ReadState readState) {
        if (bookmarks.contains(readState)) {
            bookmarks.remove(readState);
            saveReadStates();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A copy: the framework recycles the event after dispatching it. The previous copy is
            // given back first.
            if (downMotionEvent != null) downMotionEvent.recycle();
            downMotionEvent = MotionEvent.obtain(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap is an up event within clickThreshold of the down event on both axes. Example:
            // width 1000 gives 200-pixel zones, so x≤200 goes back, x≥800 goes forward, and
            // anything between toggles the UI.
            if (Math.abs(downMotionEvent.getX() - event.getX()) <= clickThreshold && Math.abs(downMotionEvent.getY() - event.getY()) <= clickThreshold) {
                int zoneSize = getMeasuredWidth() / 5;
                if (event.getX() <= zoneSize) {
                    previousPage();
                } else if (event.getX() >= getMeasuredWidth() - zoneSize) {
                    nextPage();
                } else {
                    toggleUi();
                }
            }
        }
        // The event always reaches the ViewPager as well, so swipes keep working alongside tap
        // zones.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are reported as unhandled without reaching the ViewPager's own key paging.
        return false;
    }

    /**
     * Removes any pending auto-hide first, so a delayed hide cannot fire right after the UI is
     * toggled. The action bar's visibility serves as the current UI state.
     */
    public void toggleUi() {
        hideUiLaterHandler.removeMessages(0);
        if (fragment.activity.actionBar.isShowing()) {
            hideUi();
        } else {
            showUi();
        }
    }

    /**
     * Hides the action bar and navigation bar. On e-ink the bar is hidden instantly; elsewhere it
     * fades out over 250 ms and becomes GONE only when the fade ends. The first time, two tutorial
     * messages are shown one after the other.
     */
    public void hideUi() {
        fragment.activity.actionBar.setShowHideAnimationEnabled(!fragment.activity.application.isEink());
        fragment.activity.actionBar.hide();
        if (navigationBar.getVisibility() != GONE) {
            if (fragment.activity.application.isEink()) {
                navigationBar.setVisibility(GONE);
            } else {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(navigationBar, "alpha", 1, 0));
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        navigationBar.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                set.setDuration(UI_ANIMATION_DURATION).start();
            }
        }

        if (!fragment.activity.application.isHideTutorialShown()) {
            fragment.activity.showMessage(fragment.activity.application.getString(R.string.tap_center_to_show_ui), () -> fragment.activity.showMessage(fragment.activity.application.getString(R.string.tap_edges_to_flip)));
            fragment.activity.application.setHideTutorialShown(true);
        }
        // Schedules a full e-ink refresh after the bar changes.
        fragment.activity.refreshEinkLater(500);
    }

    /**
     * Shows the action bar and navigation bar. The bar is made visible straight away, so a fade-in
     * runs while it is already visible. Each tutorial message is shown only once.
     */
    public void showUi() {
        fragment.activity.actionBar.setShowHideAnimationEnabled(!fragment.activity.application.isEink());
        fragment.activity.actionBar.show();
        if (navigationBar.getVisibility() != VISIBLE) {
            if (!fragment.activity.application.isEink()) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(navigationBar, "alpha", 0, 1));
                set.setDuration(UI_ANIMATION_DURATION).start();
            }
            navigationBar.setVisibility(VISIBLE);
        }

        if (!fragment.activity.application.isShowTutorialShown()) {
            fragment.activity.showMessage(fragment.activity.getString(R.string.sections_disclaimer));
            fragment.activity.application.setShowTutorialShown(true);
        }

        // The seek tutorial waits for a chapter with at least two pages, the same condition under
        // which the seek bar is shown.
        if (getRealPages() >= 2 && !fragment.activity.application.isSeekTutorialShown()) {
            fragment.activity.showMessage(fragment.activity.getString(R.string.seek_disclaimer));
            fragment.activity.application.setSeekTutorialShown(true);
        }
        fragment.activity.refreshEinkLater(500);
    }

    private void cancelLookingForHref() {
        if (asyncFindAndOpenHref != null) asyncFindAndOpenHref.cancel(true);
    }

    /**
     * Resolves a link target in the background, cancelling any earlier lookup that is still
     * running.
     */
    public void findAndOpenHref(String href) {
        cancelLookingForHref();
        asyncFindAndOpenHref = new AsyncFindAndOpenHref();
        asyncFindAndOpenHref.execute(href);
    }

    public ArrayList<EpubHighlight> getHighlights() {
        return highlights;
    }

    public void setHighlights(ArrayList<EpubHighlight> highlights) {
        this.highlights = highlights;
    }

    /**
     * Returns the compiled rules for a stylesheet URL. A cache hit returns a read-only view, while
     * the first successful call returns the cached list itself. The resource is found by the last
     * path segment: "../styles/main.css" matches the first resource whose href ends with
     * "main.css".
     */
    public List<CompiledRule> getCssRules(String url) {
        if (cssRules.containsKey(url)) {
            return Collections.unmodifiableList(cssRules.get(url));
        } else {
            List<CompiledRule> compiledRules = new ArrayList<>();
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            Resource css = null;
            for (Resource resource : book.getResources().getAll()) {
                if (resource.getHref().endsWith(fileName)) {
                    css = resource;
                    break;
                }
            }

            // A missing resource or a parse failure returns an empty list that is not cached, so
            // the next call tries again.
            if (css == null) return new ArrayList<>();

            StringWriter stringWriter = new StringWriter();
            try {
                IOUtil.copy(css.getReader(), stringWriter);
                List<Rule> rules = CSSParser.parse(stringWriter.toString());
                for (Rule rule : rules) {
                    compiledRules.add(CSSCompiler.compile(rule, htmlSpanner));
                }
            } catch (Exception e) {
                JHGTools.logError(e);
                return new ArrayList<>();
            } finally {
                css.close();
            }

            cssRules.put(url, compiledRules);
            return compiledRules;
        }
    }

    public void setCssRules(Map<String, List<CompiledRule>> cssRules) {
        this.cssRules = cssRules;
    }

    /**
     * Loads and paginates one chapter. The UI-thread steps around the background work keep the
     * shared pages list from being touched off the main thread.
     */
    private class AsyncLoadChapter extends AsyncTask<ChapterBundle, Void, Void> {
        /**
         * Built in the background and copied into pages only in onPostExecute.
         */
        private ArrayList<CharSequence> tmpPages = new ArrayList<>();
        private ChapterBundle chapterBundle;

        @Override
        protected void onPreExecute() {
            loading.setVisibility(VISIBLE);
            chapterSeek.setVisibility(INVISIBLE);
            // Bitmaps of the previous chapter are released before its pages are dropped.
            epubImageHandler.recycleBitmaps();
            pages.clear();
            // Tells the adapter right away that the old pages are gone.
            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(ChapterBundle... bundle) {
            try {
                this.chapterBundle = bundle[0];
                tmpPages.clear();
                BookChapter bookChapter = new BookChapter();
                // Decodes the chapter bytes with the platform default charset.
                String html = new String(book.getContents().get(chapterBundle.getChapterIndex()).getData());
                // These two named quote entities are turned into literal characters before the
                // HTML is parsed.
                html = html.replaceAll("&bdquo;", "„");
                html = html.replaceAll("&ldquo;", "“");
                bookChapter.loadText(htmlSpanner.fromHtml(html), book.getTitle(), bundle[0].getTargetView(), this);
                for (int i = 0; i < bookChapter.getTotalPages(); i++) {
                    tmpPages.add(bookChapter.getTextForPage(i));
                }
            } catch (Exception e) {
                JHGTools.logError(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loading.setVisibility(GONE);
            // The seek bar is shown only when the chapter has at least two pages.
            chapterSeek.setVisibility(tmpPages.size() >= 2 ? VISIBLE : INVISIBLE);
            pages.clear();
            pages.addAll(tmpPages);
            reloadAdapter(chapterBundle.isChapterChanged());
            // The first load hides the UI at once; later loads restart the two-second auto-hide.
            if (loadingFirst) {
                hideUi();
                loadingFirst = false;
            } else {
                hideUiLaterHandler.hideUiLater();
            }
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates the fragment for pager item i.
         */
        @Override
        public BookPageFragment getItem(int i) {
            // the first item is a placeholder for the previous chapter unless this is the first chapter
            int position = readState.getChapterIndex() > 0 ? i - 1 : i;
            // A full e-ink refresh is requested for page positions 0, 5, 10 and so on.
            if (position % 5 == 0) fragment.activity.refreshEink();
            // A placeholder gets a styled but empty page.
            if (isPlaceHolder(i)) {
                return new BookPageFragment(BookView.this, new OnTextViewLoadedListener() {
                    @Override
                    public void onTextViewLoaded(TextView textView) {
                        fragment.activity.application.applyStyle(BookView.this, textView, navigationBar, loading);
                    }
                });
            } else {
                int finalIndex = position;
                BookPageFragment f = new BookPageFragment(BookView.this, new OnTextViewLoadedListener() {
                    @Override
                    public void onTextViewLoaded(TextView textView) {
                        fragment.activity.application.applyStyle(BookView.this, textView, navigationBar, loading);

                        // The index is checked because a newer load may have cleared pages before
                        // this text view finished loading.
                        if (pages != null && finalIndex < pages.size()) {
                            // Highlights go on a fresh builder built from the stored page, so
                            // repeated page loads do not stack spans on the stored text.
                            SpannableStringBuilder text = new SpannableStringBuilder(pages.get(finalIndex));
                            highlightResults(finalIndex, text);
                            textView.setText(text);
                        }
                    }
                });
                return f;
            }
        }

        @Override
        public int getCount() {
            return getTotalPages();
        }
    }

    /**
     * Turns a link href into a ReadState. It finds the first content resource whose href appears
     * in the link. Without a "#" fragment, the result is the start of that chapter. With one, it
     * searches the chapter's pages for an EpubURLSpan whose anchor id matches, and returns that
     * page as a percentage. No matching resource, or an error, returns the current state
     * unchanged.
     */
    class AsyncFindAndOpenHref extends AsyncTask<String, Integer, ReadState> {
        private ArrayList<CharSequence> tmpPages = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(VISIBLE);
        }

        @Override
        protected ReadState doInBackground(String... hrefs) {
            try {
                // Starts from the current chapter's pages, so an anchor in the current chapter is
                // found without paginating again.
                tmpPages.addAll(pages);
                for (int i = 0; i < book.getContents().size(); i++) {
                    Resource r = book.getContents().get(i);
                    if (hrefs[0].contains(r.getHref())) {
                        ReadState readState = BookView.this.readState.clone();
                        readState.setChapterIndex(i);
                        readState.setChapterPercentage(0);
                        if (hrefs[0].contains("#")) {
                            String href = hrefs[0].substring(hrefs[0].indexOf("#") + 1);
                            if (i != BookView.this.readState.getChapterIndex()) { // load the target chapter unless it is the current one
                                BookChapter bookChapter = new BookChapter();
                                bookChapter.loadText(htmlSpanner.fromHtml(new String(r.getData())), book.getTitle(), dummyView, this);
                                tmpPages.clear();
                                for (int i2 = 0; i2 < bookChapter.getTotalPages(); i2++) {
                                    tmpPages.add(bookChapter.getTextForPage(i2));
                                }
                                // Shows the target chapter at its start before the anchor search
                                // finishes.
                                publishProgress(i);
                            }
                            for (int i2 = 0; i2 < tmpPages.size(); i2++) {
                                CharSequence text = tmpPages.get(i2);
                                if (text instanceof SpannableStringBuilder) {
                                    SpannableStringBuilder ssb = (SpannableStringBuilder) text;
                                    EpubURLSpan[] urlSpans = ssb.getSpans(0, ssb.length(), EpubURLSpan.class);
                                    for (EpubURLSpan urlSpan : urlSpans) {
                                        if (href.equals(urlSpan.getAnchorId())) {
                                            // Example: the anchor on page 3 of 12 gives 0.25.
                                            readState.setChapterPercentage((float) i2 / (float) tmpPages.size());
                                            return readState;
                                        }
                                    }
                                }
                            }
                        }
                        // The anchor was not found, or there was no fragment: the chapter's start
                        // is returned.
                        return readState;
                    }
                }
            } catch (Exception e) {
                JHGTools.logError(e);
            }
            return BookView.this.readState;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Setting the index here means that onPostExecute's loadBookmark takes its
            // same-chapter branch and only repositions.
            BookView.this.readState.setChapterIndex(values[0]);
            BookView.this.readState.setChapterPercentage(0);
            chapterSeek.setVisibility(tmpPages.size() < 2 ? INVISIBLE : VISIBLE);
            pages.clear();
            pages.addAll(tmpPages);
            reloadAdapter(true);
        }

        @Override
        protected void onPostExecute(ReadState readState) {
            super.onPostExecute(readState);
            loading.setVisibility(GONE);
            // In the same chapter this repositions the pager. In another chapter (a link with no
            // fragment) it loads that chapter with highlights cleared.
            loadBookmark(readState);
        }
    }

    /**
     * Delays hiding the UI. It uses only message 0, and is bound to the looper of the thread that
     * constructs the view.
     */
    class HideUiLaterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            hideUi();
        }

        /**
         * Replaces any pending hide with a new one two seconds from now, so repeated calls push
         * the hide further back.
         */
        public void hideUiLater() {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), HIDE_UI_DELAY);
        }
    }
}
