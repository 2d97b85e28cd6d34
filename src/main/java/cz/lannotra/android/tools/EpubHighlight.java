package cz.lannotra.android.tools;

/**
 * A search match to highlight: its page in the chapter and its offsets in that page's text.
 */
public class EpubHighlight {
	private int pageIndex;
	private int start;
	private int end;

	public EpubHighlight(int pageIndex, int start, int end) {
		this.pageIndex = pageIndex;
		this.start = start;
		this.end = end;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
