package cz.lannotra.android.entities;

/**
 * An entry of the table of contents.
 */
public class TocItem {
	private String title;
	private String href;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
