package cz.lannotra.android.entities;

/**
 * One search result: a chapter or a page with its count of matches and their previews.
 */
public class BookSearchResult {
	private String title;
	private ReadState readState;
	private int count;
	private String previewChunks;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ReadState getReadState() {
		return readState;
	}

	public void setReadState(ReadState readState) {
		this.readState = readState;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPreviewChunks() {
		return previewChunks;
	}

	public void setPreviewChunks(String previewChunks) {
		this.previewChunks = previewChunks;
	}
}
