/*
 * A process listener that writes each chunk of process output to the debug log.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.util.Key

class JupyterManagedServerProcessHandlerClosure4 internal constructor() : ProcessAdapter() {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (LOG.isDebugEnabled) {
      // Trailing whitespace and leading line breaks are stripped so that chunks log without blank
      // lines.
      LOG.debug(event.text.trimEnd().trimStart('\r', '\n'))
    }
  }
}
