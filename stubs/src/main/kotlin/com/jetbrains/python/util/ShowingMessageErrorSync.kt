// Stand-in for the host Python plug-in's sink of errors shown to the user: here they are logged.
package com.jetbrains.python.util

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.python.errorProcessing.PyErrorDetail

object ShowingMessageErrorSync {
  private val LOG = Logger.getInstance(ShowingMessageErrorSync::class.java)

  suspend fun emit(detail: PyErrorDetail) {
    LOG.warn(detail.error.message)
  }
}
