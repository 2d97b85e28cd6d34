/*
 * Stand-in for HtmlSpanner's CSSCompiler: turns a parsed stylesheet rule into one that styles text.
 */
package net.nightwhistler.htmlspanner.css;

import com.osbcp.cssparser.Rule;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class CSSCompiler {
    public static CompiledRule compile(Rule rule, HtmlSpanner spanner) {
        return new CompiledRule(rule);
    }
}
