/*
 * Predicate that returns true only for values that are JupyterExecuteResultOutput instances.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.nbformat.JupyterExecuteResultOutput

object JupyterCellExecutionCountProviderGetOutputExecutionCountInlinedFilterIsInstanceClosure : Function1<Any?, Boolean> {
  override fun invoke(it: Any?): Boolean {
    return it is JupyterExecuteResultOutput
  }
}
