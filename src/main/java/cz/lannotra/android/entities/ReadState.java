/*
 * Holds a reading position in a book and turns it into an overall percentage. The position is a
 * title, a zero-based chapter index, a chapter count and the fraction of the current chapter
 * already read. Callers can change a copy made with clone and leave the original as it was.
 */
package cz.lannotra.android.entities;

import android.content.Context;

import java.util.Objects;

public class ReadState {
	private String title;
	private int chapterIndex;
	private int totalChapters;
	private float chapterPercentage; // 0 - 1.0
	
	public ReadState() {
		chapterIndex = 0;
		totalChapters = 0;
		chapterPercentage = 0;
	}

	/**
	 * Copies the four fields into a new instance through the setters rather than Object.clone, so
	 * no CloneNotSupportedException can arise.
	 */
	@Override
	public ReadState clone(){
		ReadState clone = new ReadState();
		clone.setTitle(title);
		clone.setChapterIndex(chapterIndex);
		clone.setTotalChapters(totalChapters);
		clone.setChapterPercentage(chapterPercentage);
		return clone;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public float getChapterPercentage() {
		return chapterPercentage;
	}

	public void setChapterPercentage(float chapterPercentage) {
		this.chapterPercentage = chapterPercentage;
	}

	public int getTotalChapters() {
		return totalChapters;
	}

	public void setTotalChapters(int totalChapters) {
		this.totalChapters = totalChapters;
	}

	/**
	 * Two states are equal when chapter index, chapter fraction (exact float comparison) and title
	 * (null-safe) all match; the chapter count is not compared. Anything that is not a ReadState
	 * falls back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof ReadState) {
			ReadState o2 = (ReadState)o;
			return o2.getChapterIndex() == chapterIndex &&
				   o2.getChapterPercentage() == chapterPercentage &&
				   Objects.equals(o2.getTitle(), title);
		}
		return super.equals(o);
	}

	public float getRawProgress() {
		// Each chapter weighs 1/totalChapters of the book. For example, 4 chapters, index 1 and
		// fraction 0.5 give 0.25 + 0.125 = 0.375. With a count of zero the float division gives
		// infinity, and the result is not a finite number.
		float chapterWeight = (1f/(float)totalChapters);
		return chapterIndex * chapterWeight + chapterWeight * chapterPercentage;
	}

	public String getProgress(Context context) {
		// Scales to a whole percent with rounding, so 0.375 becomes 37.5 and then "38 %".
		int percentage = Math.round(getRawProgress() * 100);
		return percentage + " %";
	}

	@Override
	public String toString() {
		return "ReadState{" +
			   "title='" + title + '\'' +
			   ", chapterIndex=" + chapterIndex +
			   ", totalChapters=" + totalChapters +
			   ", chapterPercentage=" + chapterPercentage +
			   '}';
	}
}
