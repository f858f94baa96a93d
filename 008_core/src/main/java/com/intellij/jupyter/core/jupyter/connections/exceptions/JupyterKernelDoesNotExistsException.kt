/*
 * Execution error for a kernel spec name that does not exist; it keeps the notebook file, which
 * may be null.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle

class JupyterKernelDoesNotExistsException(val notebookVirtualFile: BackedNotebookVirtualFile?, kernelSpecName: String)
  : JupyterExecutionException(JupyterBundle.message("jupyter.kernel.does.not.exist", kernelSpecName))
