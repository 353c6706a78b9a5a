package dev.synevan

class GitHubAuthClient {
    fun exchange(code: String, verifier: String): GitHubTokenSet = TODO("GitHub sign-in")

    fun refresh(refreshToken: String): GitHubTokenSet = TODO("GitHub sign-in")
}
