/*
 * Shared base for the preference singletons: every typed get and set helper goes through
 * getPreferences(), which each subclass supplies from its own file. One-argument getters default
 * to an empty string, 0, 0L or false. Every setter writes with apply(), so the in-memory value
 * changes at once and the disk write happens in the background.
 */
package com.zalvovan.pushnotification.preference;

import android.content.SharedPreferences;

import java.util.Set;

abstract class BaseSharedPreferences {

    String getString(String key) {
        return getString(key, "");
    }

    String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    void setString(String key, String data) {
        getPreferences().edit().putString(key, data).apply();
    }

    Long getLong(String key) {
        return getLong(key, 0L);
    }

    Long getLong(String key, Long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    void setLong(String key, Long data) {
        getPreferences().edit().putLong(key, data).apply();
    }

    int getInt(String key) {
        return getInt(key, 0);
    }

    int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    void setInt(String key, int data) {
        getPreferences().edit().putInt(key, data).apply();
    }

    boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    void setBoolean(String key, boolean data) {
        getPreferences().edit().putBoolean(key, data).apply();
    }

    Set<String> getStringSet(String key, Set<String> defaultValue) {
        return getPreferences().getStringSet(key, defaultValue);
    }

    void setStringSet(String key, Set<String> set) {
        getPreferences().edit().putStringSet(key, set).apply();
    }

    /**
     * Removes every key in the subclass's file, not only the keys this class names.
     */
    void clearAllSharedPrefData() {
        getPreferences().edit().clear().apply();
    }

    /**
     * Subclasses return the SharedPreferences opened by their init(); before init() this is null
     * and any accessor throws NullPointerException.
     */
    abstract SharedPreferences getPreferences();
}
