package cz.lannotra.android.entities.gson;

/**
 * A JSON-RPC 2.0 answer of the store's API: either a result or an error.
 */
public class JsonResponse<T> {
	private T result;
	private JsonError error;

	public T getResult() {
		return result;
	}

	public JsonError getError() {
		return error;
	}
}
