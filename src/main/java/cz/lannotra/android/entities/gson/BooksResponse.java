/*
 * Gson fills books from the listing's result; it stays null when the answer has no books field.
 */
package cz.lannotra.android.entities.gson;

import cz.lannotra.android.entities.LibraryBook;

import java.util.ArrayList;

/**
 * Result of book.get_user_books.
 */
public class BooksResponse {
	private ArrayList<LibraryBook> books;

	public ArrayList<LibraryBook> getBooks() {
		return books;
	}
}
