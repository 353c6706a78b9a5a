/*
 * Turns a build failure category into the title, next-step text and retry flag that the UI shows.
 * The when is an exhaustive expression with no else branch, so a new BuildFailureKind constant
 * will not compile until it gets a message here. Several kinds are grouped to share one message.
 */
package dev.synevan

object BuildFailureUi {
    /**
     * Seven kinds are retryable: the memory and disk group, the two network kinds and the two
     * repair kinds. The other ten return retryable = false.
     */
    fun message(kind: BuildFailureKind): FailureUiMessage = when (kind) {
        // Five toolchain and JDK kinds share one non-retryable message, so the message alone
        // cannot tell them apart.
        BuildFailureKind.MISSING_PLATFORM,
        BuildFailureKind.MISSING_BUILD_TOOLS,
        BuildFailureKind.MISSING_NDK,
        BuildFailureKind.MISSING_CMAKE,
        BuildFailureKind.JDK_INCOMPATIBLE -> FailureUiMessage(
            title = "Toolchain not available on this device",
            nextStep = "This project needs a build package the on-device runtime does not ship yet.",
            retryable = false,
        )

        BuildFailureKind.AUTH_REQUIRED -> FailureUiMessage(
            title = "GitHub access needed",
            nextStep = "Sign in with GitHub and install the app on that repository, then retry.",
            retryable = false,
        )

        BuildFailureKind.MISSING_CONFIG -> FailureUiMessage(
            title = "Project needs a config file",
            nextStep = "Provide the missing config file in the repository; it cannot be guessed.",
            retryable = false,
        )

        BuildFailureKind.GIT_METADATA_INVALID -> FailureUiMessage(
            title = "Invalid git metadata",
            nextStep = "Use a pinned catalog commit instead of a floating branch.",
            retryable = false,
        )

        BuildFailureKind.SOURCE_COMPILATION -> FailureUiMessage(
            title = "Project source failed to compile",
            nextStep = "The upstream code is broken at this commit; try another commit.",
            retryable = false,
        )

        // Disk pressure and both out-of-memory kinds get the same advice, because the user cannot
        // tell from this text which resource ran out.
        BuildFailureKind.DISK_PRESSURE,
        BuildFailureKind.KOTLIN_OOM,
        BuildFailureKind.GRADLE_OOM -> FailureUiMessage(
            title = "Ran out of storage or memory",
            nextStep = "Clear the build cache, close other apps, then retry.",
            retryable = true,
        )

        BuildFailureKind.NETWORK_TIMEOUT,
        BuildFailureKind.NETWORK_FAILURE -> FailureUiMessage(
            title = "Network failed",
            nextStep = "Check the connection and retry.",
            retryable = true,
        )

        // These are retryable because a rerun is expected to apply the repair for this case, as
        // the nextStep text says.
        BuildFailureKind.SQLITE_NATIVE_MISMATCH,
        BuildFailureKind.CMAKE_FETCHCONTENT_HTTPS -> FailureUiMessage(
            title = "Build needed an automatic repair",
            nextStep = "Retrying applies the built-in repair for this case.",
            retryable = true,
        )

        // UNKNOWN is not retryable and sends the user to Details and the build receipt instead.
        BuildFailureKind.UNKNOWN -> FailureUiMessage(
            title = "Unknown build error",
            nextStep = "Open Details and report it together with the build receipt.",
            retryable = false,
        )
    }
}
