// Stand-in for the host's default logger: only its helper that renders an exception's attachments as text.
package com.intellij.openapi.diagnostic

object DefaultLogger {
  @JvmStatic
  fun attachmentsToString(t: Throwable?): String {
    val attachments = (t as? RuntimeExceptionWithAttachments)?.attachments ?: return ""
    return attachments.joinToString("\n") { "${it.path}:\n${it.displayText}" }
  }
}
