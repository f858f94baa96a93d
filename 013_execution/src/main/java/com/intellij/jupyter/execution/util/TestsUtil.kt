package com.intellij.jupyter.execution.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

/**
 * Logs [message] as a warning in unit tests, where it shows in the test output, and as debug
 * otherwise.
 */
fun Logger.warnInTests(message: () -> String) {
  // Outside tests, the message lambda is evaluated only when debug logging is enabled.
  if (ApplicationManager.getApplication().isUnitTestMode) warn(message()) else if (isDebugEnabled) debug(message())
}
