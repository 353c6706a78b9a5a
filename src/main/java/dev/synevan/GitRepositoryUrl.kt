package dev.synevan

data class GitRepositoryUrl private constructor(val value: String) {
    companion object {
        fun parse(raw: String): GitRepositoryUrl {
            val value = raw.trim()
            require(value.startsWith("https://")) { "Only HTTPS Git URLs are supported" }
            require(value.length > "https://".length) { "Repository URL is incomplete" }
            return GitRepositoryUrl(value)
        }
    }
}
