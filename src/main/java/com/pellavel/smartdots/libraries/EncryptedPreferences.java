package com.pellavel.smartdots.libraries;

import android.content.SharedPreferences;

/**
 *  Like preferences but encrypts and decrypts the stored values
 */
public class EncryptedPreferences {
	
	public static final String salt = "SALT_PLACEHOLDER";
	private boolean use_salt;
	
	private SharedPreferences preferences;
	private String key;

	 private String PREFERENCE_USERNAME;
	 
	 public EncryptedPreferences(SharedPreferences pref, String PREF_USER) {		
			preferences = pref;
			PREFERENCE_USERNAME = PREF_USER;
	 }
	
	public void setKeyValue(String newkey) {
		// key to encrypt and decrypt the data
		key = newkey;
	}
	
	/**
	 * Sets use_salt for the next encrypt or decrypt call, so each accessor must call this first.
	 * Only the username entry uses the fixed salt; every other key needs setKeyValue to have been
	 * called.
	 */
	private void saltOrKey(String prefkey) {
		// decide whether to use the global salt or the set key
		if (prefkey.equals(PREFERENCE_USERNAME)) {
			use_salt = true;
		} else {
			use_salt = false;
		}
	}
	
	public void putInt(String prefkey, int value) {  
		saltOrKey(prefkey);
		// encrypt int before putting to sharedpreferences
		String decrypted_string = String.valueOf(value);
		String encrypted_string = encrypt(decrypted_string);
		
		// commit() writes synchronously, so the value is on disk when this returns.
		preferences.edit().putString(prefkey, encrypted_string).commit();  
	}  

	public int getInt(String prefkey, int defValue) {  
		saltOrKey(prefkey);
		// decrypt int when getting from sharedpreferences
		String encrypted_string=preferences.getString(prefkey, null);
		if (encrypted_string != null) {
			String decrypted_string = decrypt(encrypted_string);
			try {
				// A failed decrypt gives null, which parseInt rejects, so defValue is returned.
				defValue = Integer.parseInt(decrypted_string);
			} catch (Exception e) {}
		}	
		return defValue;  
	}  

	public void putBoolean(String prefkey, boolean value) {  
		saltOrKey(prefkey); 
		// encrypt boolean before putting to sharedpreferences
		String decrypted_string = String.valueOf(value);
		String encrypted_string = encrypt(decrypted_string);
		
		preferences.edit().putString(prefkey, encrypted_string).commit();  
	}  

	public boolean getBoolean(String prefkey, boolean defValue) {  
		saltOrKey(prefkey);
		// decrypt boolean when getting it from sharedpreferences
		String encrypted_string=preferences.getString(prefkey, null);
		if (encrypted_string != null) {
			String decrypted_string = decrypt(encrypted_string);
			try {
				// parseBoolean never throws: a failed decrypt (null) or any text other than "true"
				// gives false, not defValue.
				defValue = Boolean.parseBoolean(decrypted_string);
			} catch (Exception e) {}
		}	
		return defValue;  
	 } 

	public void putString(String prefkey, String value) {
		saltOrKey(prefkey);
		// encrypt string before putting to sharedpreferences
		String decrypted_string = value;
		String encrypted_string = encrypt(decrypted_string);
		
		preferences.edit().putString(prefkey, encrypted_string).commit(); 
	}

	public String getString(String prefkey, String defValue) {
		saltOrKey(prefkey);
		// decrypt string when getting it from sharedpreferences
		String encrypted_string=preferences.getString(prefkey, null);
		if (encrypted_string != null) {
			String decrypted_string = decrypt(encrypted_string);
			// Keeps defValue when decryption fails.
			if (decrypted_string != null) defValue = decrypted_string;
		}	
		return defValue;
	}
	
	
	
	private String encrypt(String clear_text) {
		String secretkey = key;
		// The username entry is encrypted with the fixed salt, so it can be read before the user
		// key is known.
		if (use_salt) secretkey = salt;
		String encrypted = null;
		
		// encrypt given string before putting to sharedpreferences
		try {
			// Any failure is swallowed here and the result is null.
			encrypted = Crypto.encrypt(clear_text, secretkey, use_salt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;
	}
	
	private String decrypt(String encrypted) {
		String secretkey = key;
		if (use_salt) secretkey = salt;
		String decrypted = null;
		
		// decrypt given string when getting it from sharedpreferences
		try {
			decrypted = Crypto.decrypt(encrypted, secretkey, use_salt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}
}
