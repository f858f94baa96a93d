package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.openapi.util.NlsContexts
import java.awt.Color
import javax.swing.Icon

/**
 * Sealed, so a when over a status covers exactly these four kinds and needs no else branch.
 */
sealed interface TestConnectionStatus {
  // Color of the text
  val color: Color

  // Text to show in result label
  val shortDescription: @NlsContexts.StatusText String

  // Error which occurred during testing
  val error: Throwable?

  // Additional description of an error in tooltip
  val additionalErrorDescription: String?

  // Icon near the text
  val icon: Icon?
}
