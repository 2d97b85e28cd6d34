package cz.lannotra.android.interfaces;

/**
 * Called on success with the resulting token string.
 */
public interface OnSuccessListener {
    void onSuccess(String token);
}
