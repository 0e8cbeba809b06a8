// Stand-in for the Easy Facebook SDK's Graph API: answers from the session and keeps the last status.
package com.easy.facebook.android.apicall;

import android.text.TextUtils;

import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.Facebook;

public class GraphApi {

	public static String lastStatus;

	private final Facebook facebook;

	public GraphApi(Facebook facebook) {
		this.facebook = facebook;
	}

	public User getMyAccountInfo() {
		if (TextUtils.isEmpty(facebook.accessToken) || TextUtils.isEmpty(facebook.uid)) throw new IllegalStateException("not signed in");
		return new User(facebook.uid, facebook.firstName);
	}

	public void setStatus(String status, String picture, String p3, String p4, String link, String linkName, String p7, String p8, String p9, String p10) {
		lastStatus = status;
	}
}
