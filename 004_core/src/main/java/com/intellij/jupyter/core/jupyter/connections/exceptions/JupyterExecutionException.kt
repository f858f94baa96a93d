/*
 * Base exception whose text is meant for a dialog; customShowErrorToUser shows it with no project
 * and returns true, and subclasses override it to show their own text or stay silent.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.util.NlsContexts

/**
 * Exception for cases when you need to show some message in dialog to user.
 */
open class JupyterExecutionException : Exception {
  constructor(@NlsContexts.DialogMessage message: String) : super(message)
  constructor(@NlsContexts.DialogMessage message: String, cause: Throwable) : super(message, cause)
  constructor(cause: Throwable? = null) : super(cause)

  /**
   * Falls back to an empty string when the superclass message is null, so the dialog always gets
   * text.
   */
  override val message: @NlsContexts.DialogMessage String get() = super.message ?: ""

  open suspend fun customShowErrorToUser(): Boolean {
    JupyterNotification.showErrorMessageDialog(project = null, message = message)
    return true
  }
}
