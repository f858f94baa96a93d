/*
 * Declares a sink for kernel messages that also exposes the notebook file it serves, which may be
 * null.
 */
package com.intellij.jupyter.core.jupyter.messages

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

interface JupyterKernelToFrontEndApi : MessageSink<JupyterMessage> {
  val virtualFile: BackedNotebookVirtualFile?
}
