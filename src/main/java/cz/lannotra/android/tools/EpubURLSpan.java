/*
 * A URLSpan that also keeps the link element's id, returned by getAnchorId.
 */
package cz.lannotra.android.tools;

import android.text.style.URLSpan;

public class EpubURLSpan extends URLSpan {
    private String id;

    public EpubURLSpan(String url, String id) {
        super(url);

        this.id = id;
    }

    public String getAnchorId() {
        return id;
    }
}
