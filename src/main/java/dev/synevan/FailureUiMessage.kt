/*
 * Holds a failure's display title, suggested next step and retry flag.
 */
package dev.synevan

data class FailureUiMessage(
    val title: String,
    val nextStep: String,
    val retryable: Boolean,
)
