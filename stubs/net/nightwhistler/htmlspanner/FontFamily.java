/*
 * Stand-in for HtmlSpanner's FontFamily: a named typeface.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

public class FontFamily {
    private final String name;
    private final Typeface typeface;

    public FontFamily(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }
}
