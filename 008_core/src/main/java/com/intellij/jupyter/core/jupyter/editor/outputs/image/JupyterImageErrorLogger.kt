/*
 * Reports image decoding failures at most once per hash slot and attaches the offending image data
 * to the error, excluded from reports by default.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments

import java.util.BitSet

import kotlin.math.abs

object JupyterImageErrorLogger {

  /**
   * Holds 65536 flags, one per hash slot, created on first use.
   */
  private val reportedErrorImageHashes: BitSet by lazy {
    BitSet(0x10000)
  }

  private val LOG = Logger.getInstance(JupyterImageErrorLogger::class.java)

  internal fun logError(e: Throwable, message: String, image: String) {
    // Different images whose hashes fall in the same slot are reported only once between them.
    val imageHash = abs(image.hashCode()) % reportedErrorImageHashes.size()
    if (!reportedErrorImageHashes[imageHash]) {
      reportedErrorImageHashes.set(imageHash)
      val attachment = Attachment("image-$imageHash.txt", image)
      // The attachment is left out of reports until the user chooses to include it.
      attachment.isIncluded = false
      e.addSuppressed(RuntimeExceptionWithAttachments("", attachment))
      LOG.error("$message\n If you're asked to send a bug report, please attach the 'image-${imageHash}.txt' file. The file is the image that caused the failure, so it might contain personal data.", e)
    }
  }

  internal fun logWarn(message: String) {
    LOG.warn(message)
  }
}
