// Stand-in for the Easy Facebook SDK's account info.
package com.easy.facebook.android.data;

public class User {

	private String id, first_name;

	public User() {
	}

	public User(String id, String first_name) {
		this.id = id;
		this.first_name = first_name;
	}

	public String getId() {
		return id;
	}

	public String getFirst_name() {
		return first_name;
	}
}
