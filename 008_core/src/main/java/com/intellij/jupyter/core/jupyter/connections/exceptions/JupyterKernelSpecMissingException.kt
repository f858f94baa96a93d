/*
 * Execution error for a notebook without a kernel spec; it keeps the non-null notebook file and
 * uses a fixed localized message.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle

class JupyterKernelSpecMissingException(val notebookVirtualFile: BackedNotebookVirtualFile)
  : JupyterExecutionException(JupyterBundle.message("Jupyter.kernel.spec.missing.exception.message"))
