package dev.synevan

object GitHubAuthConfig {
    /** An OAuth client id is public; the client secret stays with the broker. */
    const val clientId = "Iv1.synevan"
    const val callbackUrl = "https://synevan.dev/auth/github/callback"
    const val brokerUrl = "https://synevan.dev/auth/github/token"
}
