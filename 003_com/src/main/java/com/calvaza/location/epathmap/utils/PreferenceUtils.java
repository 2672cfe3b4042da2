/*
 * Static wrappers around the app's default SharedPreferences. Every getter reads with a
 * caller-supplied default, and every writer opens its own editor and calls apply(). Writes show up
 * in memory at once and reach disk asynchronously.
 */
package com.calvaza.location.epathmap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceUtils {

	
	/**
	 * A private constructor, so the class is used only through its static methods.
	 */
	private PreferenceUtils() {
	}

	/**
	 * Fetched again on each call, so every method here works on the same default preferences file
	 * for the Context's package.
	 */
	public static SharedPreferences getPreferences(Context cxt) {
		return PreferenceManager.getDefaultSharedPreferences(cxt);
	}

	public static String getString(String key, String defValue, Context cxt) {
		return getPreferences(cxt).getString(key, defValue);
	}
	
	/**
	 * Per the Android API, the returned Set must not be modified. Copy it before changing it and
	 * writing it back.
	 */
	public static Set<String> getStringSet(String key, Set<String> defValue, Context cxt) {
		return getPreferences(cxt).getStringSet(key, defValue);
	}

	public static int getInt(String key, int defValue, Context cxt) {
		return getPreferences(cxt).getInt(key, defValue);
	}

	public static  long getLong(String key, long defValue, Context cxt) {
		return getPreferences(cxt).getLong(key, defValue);
	}

	public static  float getFloat(String key, float defValue, Context cxt) {
		return getPreferences(cxt).getFloat(key, defValue);
	}

	public static  boolean getBoolean(String key, boolean defValue, Context cxt) {
		return getPreferences(cxt).getBoolean(key, defValue);
	}

	/**
	 * Each call makes a new Editor, so two put calls are two separate commits rather than one
	 * atomic change.
	 */
	public static  SharedPreferences.Editor getEditor(Context cxt) {
		return getPreferences(cxt).edit();
	}

	/**
	 * apply() does not report failure and does not block. Use commit() on getEditor's result when
	 * the write must finish first.
	 */
	public static  void putString(String key, String value, Context cxt) {
		getEditor(cxt).putString(key, value).apply();
	}
	
	public static  void putStringSet(String key, Set<String> value, Context cxt) {
		getEditor(cxt).putStringSet(key, value).apply();
	}

	public static  void putInt(String key, int value, Context cxt) {
		getEditor(cxt).putInt(key, value).apply();
	}

	public static  void putLong(String key, long value, Context cxt) {
		getEditor(cxt).putLong(key, value).apply();
	}

	public static  void putFloat(String key, float value, Context cxt) {
		getEditor(cxt).putFloat(key, value).apply();
	}

	public static  void putBoolean(String key, boolean value, Context cxt) {
		getEditor(cxt).putBoolean(key, value).apply();
	}

	public static  void remove(String key, Context cxt) {
		getEditor(cxt).remove(key).apply();
	}

	/**
	 * Removes every key in the default file, including those written by any other code sharing it,
	 * not just keys from PreferenceContract.
	 */
	public static  void clear(Context cxt) {
		getEditor(cxt).clear().apply();
	}
}
