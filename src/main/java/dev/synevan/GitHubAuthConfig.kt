package dev.synevan

object GitHubAuthConfig {
    /** An OAuth client id is public; the client secret stays with the broker. */
    val clientId: String get() = "Iv1.synevan"
    val callbackUrl: String get() = "https://synevan.dev/auth/github/callback"
    val brokerUrl: String get() = "https://synevan.dev/auth/github/token"
}
