/* Stand-in for the Umeng push SDK's UmengRegistrar: the device token is a random UUID made once on the device and kept in SharedPreferences. */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

	private static final String PREFS = "push_registrar";
	private static final String KEY_TOKEN = "registration_id";

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
