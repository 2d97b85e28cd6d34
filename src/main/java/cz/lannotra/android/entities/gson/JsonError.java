package cz.lannotra.android.entities.gson;

/**
 * The error of a JSON-RPC answer, e.g. -32008 when the user has no books.
 */
public class JsonError {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
