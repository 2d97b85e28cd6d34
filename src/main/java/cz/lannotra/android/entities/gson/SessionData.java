/*
 * Gson fills session from the login result; it is null when the answer lacks it.
 */
package cz.lannotra.android.entities.gson;

/**
 * Result of access.login.
 */
public class SessionData {
	private String session;

	public String getSession() {
		return session;
	}
}
