/*
 * Callback with no arguments and no result, used to signal completion.
 */
package cz.lannotra.android.interfaces;

public interface SimpleCallbackListener {
    void callback();
}
