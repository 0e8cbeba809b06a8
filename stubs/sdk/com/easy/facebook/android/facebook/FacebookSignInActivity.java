// Stand-in for the Easy Facebook SDK's sign-in screen: signs in the account named by the system
// properties facebook.uid / facebook.first_name, or cancels when facebook.uid is not set.
package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uid = System.getProperty("facebook.uid");
		if (uid == null) setResult(RESULT_CANCELED);
		else setResult(RESULT_OK, new Intent().putExtra("uid", uid).putExtra("first_name", System.getProperty("facebook.first_name", ""))
				.putExtra("access_token", "token-" + uid).putExtra("expires_in", "0"));
		finish();
	}
}
