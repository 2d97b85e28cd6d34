/*
 * Stand-in for HtmlSpanner's FontFamily: a named typeface. The stand-in sets text in the view's own
 * typeface, so it keeps neither.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

public class FontFamily {
    public FontFamily(String name, Typeface typeface) {
    }
}
