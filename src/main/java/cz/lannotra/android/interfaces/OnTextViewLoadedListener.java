/*
 * Callback that receives a TextView once it has been loaded.
 */
package cz.lannotra.android.interfaces;

import android.widget.TextView;

public interface OnTextViewLoadedListener {
    void onTextViewLoaded(TextView textView);
}
