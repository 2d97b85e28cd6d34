package cz.lannotra.android.interfaces;

/**
 * Called on success with the answer of the store's API, a JSON string.
 */
public interface OnSuccessListener {
    void onSuccess(String response);
}
