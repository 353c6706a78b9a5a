/*
 * String key-value storage for session data: read, write and delete.
 */
package dev.synevan

interface SessionPreferences {
    fun get(key: String): String
    fun put(key: String, value: String)
    fun remove(key: String)
}
