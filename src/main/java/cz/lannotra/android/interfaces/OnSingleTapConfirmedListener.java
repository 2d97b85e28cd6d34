/*
 * Callback for a confirmed single tap, reporting whether it was handled.
 */
package cz.lannotra.android.interfaces;

public interface OnSingleTapConfirmedListener {
    void onSingleTapConfirmed(boolean handled);
}
