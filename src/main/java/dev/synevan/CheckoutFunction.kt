/*
 * Wraps GitReferenceCheckout as a function value, passing directory, ref and optional credentials
 * straight through.
 */
package dev.synevan

import java.io.File

internal class CheckoutFunction(private val checkout: GitReferenceCheckout) : (File, String, GitHttpCredentials?) -> Unit {
    override fun invoke(dir: File, ref: String, credentials: GitHttpCredentials?) = checkout.checkout(dir, ref, credentials)
}
