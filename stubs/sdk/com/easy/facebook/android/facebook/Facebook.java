// Stand-in for the Easy Facebook SDK's session: the signed-in account.
package com.easy.facebook.android.facebook;

public class Facebook {

	public final String accessToken, uid, firstName;

	Facebook(String accessToken, String uid, String firstName) {
		this.accessToken = accessToken;
		this.uid = uid;
		this.firstName = firstName;
	}
}
