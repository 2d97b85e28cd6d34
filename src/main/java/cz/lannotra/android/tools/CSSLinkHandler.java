/*
 * Handles link tags while the HTML spanner builds a chapter. For a stylesheet link, meaning its
 * type is exactly text/css, it asks the BookView for the compiled CSS rules of the href. It
 * registers each rule on the span stack so later styling uses them. Links of any other type add
 * nothing.
 */
package cz.lannotra.android.tools;

import android.text.SpannableStringBuilder;

import cz.lannotra.android.views.BookView;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.css.CompiledRule;

import org.htmlcleaner.TagNode;

public class CSSLinkHandler extends TagNodeHandler {
    private BookView bookView;

    public CSSLinkHandler(BookView bookView) {
        this.bookView = bookView;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
        String type = node.getAttributeByName("type");
        String href = node.getAttributeByName("href");

        if(type != null && type.equals("text/css")) {
            for(CompiledRule rule : this.bookView.getCssRules(href)) {
                stack.registerCompiledRule(rule);
            }
        }
    }
}
