/*
 * Shared keys: a local broadcast action and two default-preference keys for token state.
 */
package com.zalsaria.pushno;

public class Preferences {
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String TOKEN = "GcmToken";
	
}
