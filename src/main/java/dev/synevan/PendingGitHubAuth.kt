/*
 * Holds the state, verifier and SHA-256 challenge that Pkce.create produces together.
 */
package dev.synevan

data class PendingGitHubAuth(val state: String, val verifier: String, val challenge: String)
