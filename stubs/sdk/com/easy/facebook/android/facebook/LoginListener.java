// Stand-in for the Easy Facebook SDK's login callbacks.
package com.easy.facebook.android.facebook;

public interface LoginListener {
	void loginSuccess(Facebook facebook);
	void logoutSuccess();
	void loginFail();
}
