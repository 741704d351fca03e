/*
 * Reads and writes two entries of one private SharedPreferences file: the user as Gson JSON, and a
 * purchase flag whose absence means it has not yet been checked.
 */
package com.tortavio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tortavio.data.api.model.UserDataModel;

/**
 * FitcomPrefManager keeps the signed-in user and the subscription state in SharedPreferences.
 */
public class FitcomPrefManager {
    private static final String USER_DATA = "userData";
    private static final String USER_CONSUMED = "userConsumed";

    private final SharedPreferences preferences;

    private FitcomPrefManager(Context context) {
        preferences = context.getSharedPreferences("FitcomPref", Context.MODE_PRIVATE);
    }

    public static FitcomPrefManager getInstance(Context context) {
        // Each call makes a new wrapper, but over the application context, and the platform
        // returns the same preferences object for the same file name.
        return new FitcomPrefManager(context.getApplicationContext());
    }

    /** The stored user, or null when nobody is signed in. */
    public UserDataModel getUserData() {
        String json = preferences.getString(USER_DATA, null);
        // The JSON is parsed anew on each call, so changing the returned object stores nothing
        // until its JSON is passed to setUserData.
        return json == null ? null : new Gson().fromJson(json, UserDataModel.class);
    }

    public void setUserData(String json) {
        preferences.edit().putString(USER_DATA, json).apply();
    }

    /** Null until the first purchase check stores it. */
    public Boolean getUserConsumed() {
        return preferences.contains(USER_CONSUMED) ? preferences.getBoolean(USER_CONSUMED, false) : null;
    }

    public void setUserConsumed(Boolean userConsumed) {
        preferences.edit().putBoolean(USER_CONSUMED, userConsumed).apply();
    }
}
