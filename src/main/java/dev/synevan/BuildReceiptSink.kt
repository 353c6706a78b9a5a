/*
 * A single-method callback that stores a build receipt and may throw IO or JSON errors.
 */
package dev.synevan

import java.io.IOException
import org.json.JSONException

fun interface BuildReceiptSink {
    @Throws(IOException::class, JSONException::class)
    fun write(receipt: BuildReceipt)
}
