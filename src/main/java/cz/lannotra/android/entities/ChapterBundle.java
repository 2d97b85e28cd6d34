package cz.lannotra.android.entities;

import android.widget.TextView;

/**
 * What a chapter load needs: which chapter, the view it is paginated for, and whether it changed.
 */
public class ChapterBundle {
	private int chapterIndex;
	private TextView targetView;
	private boolean chapterChanged;

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public TextView getTargetView() {
		return targetView;
	}

	public void setTargetView(TextView targetView) {
		this.targetView = targetView;
	}

	public boolean isChapterChanged() {
		return chapterChanged;
	}

	public void setChapterChanged(boolean chapterChanged) {
		this.chapterChanged = chapterChanged;
	}
}
