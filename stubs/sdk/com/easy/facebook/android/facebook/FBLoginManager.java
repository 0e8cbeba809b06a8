// Stand-in for the Easy Facebook SDK's login manager: signs in through FacebookSignInActivity and
// keeps the session in the preferences named by the app id.
package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class FBLoginManager {

	private final Activity activity;
	private final String appId;

	public FBLoginManager(Activity activity, int layoutId, String appId, String[] permissions) {
		this.activity = activity;
		this.appId = appId;
	}

	public String getAppID() {
		return appId;
	}

	private SharedPreferences session() {
		return activity.getSharedPreferences(appId, 0);
	}

	public boolean existsSavedFacebook() {
		SharedPreferences s = session();
		return !TextUtils.isEmpty(s.getString("accessToken", null)) && !TextUtils.isEmpty(s.getString("uid", null));
	}

	public void login() {
		activity.startActivityForResult(new Intent(activity, FacebookSignInActivity.class), 32665);
	}

	// data: the sign-in screen's result, or the saved token and expiry (uid and name then come from the session)
	public void loginSuccess(Intent data) {
		SharedPreferences s = session();
		String token = data.getStringExtra("access_token"), uid = data.getStringExtra("uid"), name = data.getStringExtra("first_name");
		if (uid == null) {
			uid = s.getString("uid", null);
			name = s.getString("first_name", null);
		}
		s.edit().putString("accessToken", token).putString("expireTime", data.getStringExtra("expires_in"))
			.putString("uid", uid).putString("first_name", name).commit();
		((LoginListener) activity).loginSuccess(new Facebook(token, uid, name));
	}

	public void logout(Facebook facebook) {
		session().edit().clear().commit();
		((LoginListener) activity).logoutSuccess();
	}
}
