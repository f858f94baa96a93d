// Stand-in for the host's exception that carries error-report attachments.
package com.intellij.openapi.diagnostic

open class RuntimeExceptionWithAttachments(message: String?, cause: Throwable?, vararg val attachments: Attachment) :
  RuntimeException(message, cause) {
  constructor(message: String?, vararg attachments: Attachment) : this(message, null, *attachments)
}
