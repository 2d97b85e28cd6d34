/*
 * Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which no registry serves here: turns
 * HTML into styled text. The HTML is parsed with htmlcleaner; written from this project's callers.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.css.CompiledRule;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SpecialEntity;
import org.htmlcleaner.TagNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSpanner {
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote", "ul", "ol", "body", "tr");
    private static final List<String> NO_TEXT = Arrays.asList("head", "style", "script", "title");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?)?([0-9a-zA-Z]+);");
    /** The XML entities, which htmlcleaner's table of HTML entities leaves out. */
    private static final Map<String, String> XML_ENTITIES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'");

    private final HtmlCleaner cleaner;
    private final Map<String, TagNodeHandler> handlers = new HashMap<>();

    public HtmlSpanner() {
        this(new HtmlCleaner(), new SystemFontResolver());
    }

    /**
     * The font resolver is ignored, unlike the real HtmlSpanner, which keeps it to find the
     * typefaces that font-family styles name.
     */
    public HtmlSpanner(HtmlCleaner cleaner, SystemFontResolver fontResolver) {
        this.cleaner = cleaner;
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        handle(cleaner.clean(html), builder, stack, true);
        stack.applySpans(builder);
        return builder;
    }

    private void handle(TagNode node, SpannableStringBuilder builder, SpanStack stack, boolean withText) {
        String name = node.getName().toLowerCase();
        boolean block = BLOCKS.contains(name);
        withText = withText && !NO_TEXT.contains(name);
        if (block) {
            newLine(builder);
        }
        int start = builder.length();
        for (Object child : node.getChildren()) {
            if (child instanceof TagNode) {
                handle((TagNode) child, builder, stack, withText);
            } else if (child instanceof ContentNode && withText) {
                appendText(builder, child.toString());
            }
        }
        if (name.equals("br")) {
            builder.append('\n');
        }
        if (block) {
            newLine(builder);
        }
        int end = builder.length();

        // Only bold, italic and heading tags get built-in styling here; the real HtmlSpanner
        // registers default handlers for many more tags, such as lists, preformatted text and font
        // sizes.
        if (name.equals("b") || name.equals("strong")) {
            stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
        } else if (name.equals("i") || name.equals("em")) {
            stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
        } else if (name.matches("h[1-6]")) {
            stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
            stack.pushSpan(new RelativeSizeSpan(1.6f - 0.1f * (name.charAt(1) - '0')), start, end);
        }
        TagNodeHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, end, stack);
        }
        for (CompiledRule rule : stack.getRules()) {
            if (rule.matches(node)) {
                rule.applyStyle(stack, start, builder.length());
            }
        }
    }

    /**
     * White space collapses to one space, and none is kept at the start of a line; entities
     * (which htmlcleaner leaves in the text) become their characters.
     */
    private void appendText(SpannableStringBuilder builder, String text) {
        text = decodeEntities(text.replaceAll("\\s+", " "));
        int length = builder.length();
        if (length == 0 || builder.charAt(length - 1) == '\n' || builder.charAt(length - 1) == ' ') {
            text = text.replaceFirst("^ ", "");
        }
        builder.append(text);
    }

    private static String decodeEntities(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String character = entity.group();
            if (entity.group(1) == null) {
                SpecialEntity special = SpecialEntity.getEntity(entity.group(2));
                if (XML_ENTITIES.containsKey(entity.group(2))) {
                    character = XML_ENTITIES.get(entity.group(2));
                } else if (special != null) {
                    character = String.valueOf(special.getCharacter());
                }
            } else {
                try {
                    character = new String(Character.toChars(Integer.parseInt(entity.group(2), entity.group(1).length() > 1 ? 16 : 10)));
                } catch (IllegalArgumentException e) {
                    // not a character: left as it stands
                }
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(character));
        }
        entity.appendTail(decoded);
        return decoded.toString();
    }

    private void newLine(SpannableStringBuilder builder) {
        int length = builder.length();
        if (length > 0 && builder.charAt(length - 1) != '\n') {
            if (builder.charAt(length - 1) == ' ') {
                builder.replace(length - 1, length, "\n");
            } else {
                builder.append('\n');
            }
        }
    }
}
