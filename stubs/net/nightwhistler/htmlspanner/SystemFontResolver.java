/*
 * Stand-in for HtmlSpanner's SystemFontResolver: the typefaces a book's text is set in. The
 * stand-in sets text in the view's own typeface, so the fonts given are not kept.
 */
package net.nightwhistler.htmlspanner;

public class SystemFontResolver {
    public void setDefaultFont(FontFamily font) {
    }

    public void setSerifFont(FontFamily font) {
    }

    public void setSansSerifFont(FontFamily font) {
    }

    public void setMonoSpaceFont(FontFamily font) {
    }
}
