package dev.synevan

import java.io.File

class JGitCloner {
    fun clone(url: String, destination: File, credentials: GitHttpCredentials?): File = TODO("Build an APK")
}
