package cz.lannotra.android.tools;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class StaticLayoutFactory {

    public StaticLayout create(CharSequence source, TextPaint textPaint, int width, float spacingExtra) {
        // Line spacing multiplier 1, added spacing spacingExtra, no extra font padding.
        return new StaticLayout(source, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1, spacingExtra, false);
    }

}
