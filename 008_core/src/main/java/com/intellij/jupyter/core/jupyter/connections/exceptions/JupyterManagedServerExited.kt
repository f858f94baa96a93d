/*
 * Execution error for a managed server process that exited or never started. Both constructors
 * build their message with the companion helper, so every instance gets the same message layout.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.openapi.diagnostic.Logger

class JupyterManagedServerExited : JupyterExecutionException {

  companion object {

    @JvmStatic
    private fun errorMessage(handler: JupyterManagedServerProcessHandler?, cause: Throwable?): String {
      if (cause != null) {
        // The cause is logged here as a warning before its message is folded into the text.
        Logger.getInstance(Companion::class.java).warn("Jupyter error", cause)
      }
      val exitCode = handler?.exitCode
      // If there is no handler or no exit code, the start-failure text is used instead of the
      // exit-code text.
      val message = exitCode?.let { JupyterBundle.message("jupyter.managed.server.process.exited.with.code",
                                                          it) } ?: JupyterBundle.message("jupyter.managed.server.failed.to.start")
      // Null parts are dropped, the rest are joined line by line, and trailing whitespace is
      // trimmed.
      return listOfNotNull(message, cause?.message, handler?.collectErrorData()).joinToString("\n").trimEnd()
    }
  }

  constructor(handler: JupyterManagedServerProcessHandler?) : super(errorMessage(handler, null))

  constructor(handler: JupyterManagedServerProcessHandler?, cause: Throwable) : super(errorMessage(handler, cause), cause)
}
