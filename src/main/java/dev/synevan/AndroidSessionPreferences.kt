package dev.synevan

import android.content.SharedPreferences

/**
 * An absent key reads as "", which the session store fails to decrypt and so takes as signed out.
 */
class AndroidSessionPreferences(private val preferences: SharedPreferences) : SessionPreferences {
    override fun get(key: String): String = preferences.getString(key, null).orEmpty()
    override fun put(key: String, value: String): Unit = preferences.edit().putString(key, value).apply()
    override fun remove(key: String): Unit = preferences.edit().remove(key).apply()
}
