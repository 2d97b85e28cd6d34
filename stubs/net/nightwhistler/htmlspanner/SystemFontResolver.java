/*
 * Stand-in for HtmlSpanner's SystemFontResolver: the typefaces a book's text is set in.
 */
package net.nightwhistler.htmlspanner;

public class SystemFontResolver {
    private FontFamily defaultFont;
    private FontFamily serifFont;
    private FontFamily sansSerifFont;
    private FontFamily monoSpaceFont;

    public void setDefaultFont(FontFamily font) {
        defaultFont = font;
    }

    public void setSerifFont(FontFamily font) {
        serifFont = font;
    }

    public void setSansSerifFont(FontFamily font) {
        sansSerifFont = font;
    }

    public void setMonoSpaceFont(FontFamily font) {
        monoSpaceFont = font;
    }
}
