/*
 * Turns a tags into clickable EpubURLSpans that carry the tag's href and id over the link text. A
 * click does nothing without an href. An href starting with "http", which covers https too, gets
 * URLSpan's default handling. Any other href, such as "chapter2.xhtml#sec1", is opened inside the
 * book through BookView.findAndOpenHref.
 */
package cz.lannotra.android.tools;

import android.text.SpannableStringBuilder;
import android.view.View;

import cz.lannotra.android.views.BookView;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.LinkHandler;

import org.htmlcleaner.TagNode;

public class EpubLinkHandler extends LinkHandler {
    private BookView bookView;

    public EpubLinkHandler(BookView bookView) {
        this.bookView = bookView;
    }

    @Override
    public void handleTagNode(final TagNode tagNode, SpannableStringBuilder spannable, int start, int end, SpanStack spanStack) {
        final String href = tagNode.getAttributeByName("href");
        final String id = tagNode.getAttributeByName("id");

        spanStack.pushSpan(new EpubURLSpan(href, id) {

            @Override
            public void onClick(View widget) {
                if(href != null) {
                    if(href.startsWith("http")) {
                        super.onClick(widget);
                    }
                    else {
                        EpubLinkHandler.this.bookView.findAndOpenHref(href);
                    }
                }
            }
        }, start, end);
    }
}
