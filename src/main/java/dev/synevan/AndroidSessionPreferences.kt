package dev.synevan

import android.content.SharedPreferences

class AndroidSessionPreferences(private val preferences: SharedPreferences) : SessionPreferences {
    override fun get(key: String): String = TODO("GitHub sign-in")
    override fun put(key: String, value: String): Unit = TODO("GitHub sign-in")
    override fun remove(key: String): Unit = TODO("GitHub sign-in")
}
