package dev.synevan

object GitHubAuthConfig {
    val clientId: String get() = TODO("GitHub sign-in")
    val callbackUrl: String get() = TODO("GitHub sign-in")
}
