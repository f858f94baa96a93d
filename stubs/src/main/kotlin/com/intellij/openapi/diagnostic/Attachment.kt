// Stand-in for the host's error-report attachment: a named piece of text.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val displayText: String) {
  /** Whether the attachment goes into the error report. */
  var isIncluded: Boolean = false
}
