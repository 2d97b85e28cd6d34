/*
 * Stand-in for HtmlSpanner's CompiledRule: matches elements by tag name or class and gives their
 * text what a page can show of the rule: bold, italic, alignment and colour.
 */
package net.nightwhistler.htmlspanner.css;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.osbcp.cssparser.Rule;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

import java.util.Arrays;
import java.util.Map;

public class CompiledRule {
    private final Rule rule;

    CompiledRule(Rule rule) {
        this.rule = rule;
    }

    /**
     * A selector matches by its last part: "tag", ".class" or "tag.class".
     */
    public boolean matches(TagNode node) {
        String classes = node.getAttributeByName("class");
        // Only the last simple selector is checked here, so "div p" matches any p; HtmlSpanner's
        // own CompiledRule also checks the ancestors named before it.
        for (String selector : rule.getSelectors()) {
            String[] parts = selector.trim().split("\\s+");
            String[] simple = parts[parts.length - 1].split("\\.", 2);
            boolean tagMatches = simple[0].isEmpty() || simple[0].equals("*") || simple[0].equalsIgnoreCase(node.getName());
            boolean classMatches = simple.length < 2 || (classes != null && Arrays.asList(classes.trim().split("\\s+")).contains(simple[1]));
            if (tagMatches && classMatches) {
                return true;
            }
        }
        return false;
    }

    public void applyStyle(SpanStack stack, int start, int end) {
        // Only font-weight, font-style, text-align and color are turned into spans here, and other
        // properties are dropped; HtmlSpanner also compiles sizes, fonts, margins and more.
        for (Map.Entry<String, String> property : rule.getProperties().entrySet()) {
            String value = property.getValue().toLowerCase();
            switch (property.getKey().toLowerCase()) {
                case "font-weight":
                    if (value.equals("bold") || value.equals("bolder") || value.matches("[6-9]00")) {
                        stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
                    }
                    break;
                case "font-style":
                    if (value.equals("italic") || value.equals("oblique")) {
                        stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
                    }
                    break;
                case "text-align":
                    if (value.equals("center")) {
                        stack.pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end);
                    } else if (value.equals("right")) {
                        stack.pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end);
                    }
                    break;
                case "color":
                    if (value.matches("#[0-9a-f]{3}")) {
                        value = value.replaceAll("([0-9a-f])", "$1$1");
                    }
                    try {
                        stack.pushSpan(new ForegroundColorSpan(Color.parseColor(value)), start, end);
                    } catch (IllegalArgumentException e) {
                        // a colour the page can't show is left out
                    }
                    break;
            }
        }
    }
}
