package dev.synevan

import android.content.SharedPreferences

class SharedPreferencesPendingGitHubAuthStore(private val preferences: SharedPreferences) : PendingGitHubAuthStore {
    override fun read(): PendingGitHubLogin? = TODO("GitHub sign-in")
    override fun write(pending: PendingGitHubLogin): Unit = TODO("GitHub sign-in")
    override fun clear(): Unit = TODO("GitHub sign-in")
}
