package dev.synevan

/**
 * A sign-in or session failure; code is a fixed word such as "AUTH_REJECTED" or "SIGNED_OUT".
 */
class GitHubAuthException(val code: String) : Exception(code)
