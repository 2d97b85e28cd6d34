/*
 * Stand-in for HtmlSpanner's SpanStack: the spans of a document, set on it once it is read, and
 * the stylesheet rules met while reading it.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import net.nightwhistler.htmlspanner.css.CompiledRule;

import java.util.ArrayList;
import java.util.List;

public class SpanStack {
    private final List<Object[]> spans = new ArrayList<>();
    private final List<CompiledRule> rules = new ArrayList<>();

    public void pushSpan(Object span, int start, int end) {
        spans.add(new Object[]{span, start, end});
    }

    public void registerCompiledRule(CompiledRule rule) {
        rules.add(rule);
    }

    List<CompiledRule> getRules() {
        return rules;
    }

    void applySpans(SpannableStringBuilder builder) {
        for (Object[] span : spans) {
            int start = (Integer) span[1];
            int end = (Integer) span[2];
            // an empty span (an anchor with no text) must not be exclusive at both ends
            builder.setSpan(span[0], start, end, start < end ? Spanned.SPAN_EXCLUSIVE_EXCLUSIVE : Spanned.SPAN_MARK_MARK);
        }
    }
}
