package dev.synevan

/**
 * Title and remediation text for one failure, plus a retry flag.
 */
data class FailureUiMessage(
    val title: String,
    val remediation: String,
    val retryable: Boolean,
)
