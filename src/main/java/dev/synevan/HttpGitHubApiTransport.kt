package dev.synevan

class HttpGitHubApiTransport : GitHubApiTransport {
    override fun get(url: String, headers: Map<String, String>): GitHubApiResponse = TODO("GitHub sign-in")
}
