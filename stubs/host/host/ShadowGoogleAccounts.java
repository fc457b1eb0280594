// The device's Google account authenticator (what Play services adds to android.accounts.AccountManager):
// Robolectric's ShadowAccountManager, where a "com.google" account on the device also gets an auth token
// for the scope asked when none is stored yet. The token is computed from the account and the scope (the
// SHA-256 of both, as hex) and stored, so the same account and scope get it again until it is
// invalidated. A token set by a test (setAuthToken) is the one given.
package host;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowGoogleAccounts extends ShadowAccountManager {
	public static final String GOOGLE = "com.google";

	/** The token the device's Google authenticator gives an account for a scope. */
	public static String token(Account account, String scope) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((account.name + "\n" + scope).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		String stored = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
		if (stored != null || !GOOGLE.equals(account.type) || !Arrays.asList(getAccountsByType(GOOGLE)).contains(account)) {
			return stored;
		}
		String token = token(account, authTokenType);
		setAuthToken(account, authTokenType, token);
		return token;
	}
}
