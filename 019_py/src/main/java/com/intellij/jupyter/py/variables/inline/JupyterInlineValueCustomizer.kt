/*
 * Builds short inline labels for tabular and array values, showing a type name and shape in place
 * of the value text. customize applies such a label to the value's first node and leaves the
 * presentation alone when getTextForValue returns null.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue

internal object JupyterInlineValueCustomizer {
  private const val PANDAS_DATA_FRAME_CLASS_FQN = "pandas.core.frame.DataFrame"
  private const val PANDAS_SERIES_CLASS_FQN = "pandas.core.series.Series"
  private const val NUMPY_TABLE_CLASS_FQN = "numpy.ndarray"
  private const val PYTHON_LIST_CLASS_FQN = "builtins.list"

  fun customize(value: PyDebugValue) {
    // Only the first node is updated, and only when it is an XValueNodeImpl.
    val node = value.valueNodes.first() as? XValueNodeImpl ?: return
    val text = getTextForValue(value)
    if (text != null) {
      // The type slot is null and isContainer is kept, so the node's expandability does not
      // change.
      node.setPresentation(node.icon, null, text, value.isContainer)
    }
  }

  fun getTextForValue(value: PyDebugValue): String? {
    // Exact type match. Given a shape text S, numpy.ndarray gives "ndarray S"; only lists add
    // parentheses, so a list with shape 5 gives "list (5)".
    when (value.qualifiedType) {
      PANDAS_DATA_FRAME_CLASS_FQN -> return "pandas DataFrame ${value.shape}"
      PANDAS_SERIES_CLASS_FQN -> return "pandas Series ${value.shape}"
      PYTHON_LIST_CLASS_FQN -> return "list (${value.shape})"
      NUMPY_TABLE_CLASS_FQN -> return "ndarray ${value.shape}"
    }
    val qualifiedType = value.qualifiedType ?: return null
    // Matches by prefix and suffix, so "polars.dataframe.frame.DataFrame" gives "polars DataFrame
    // S". Other polars types, and all unmatched types, yield null.
    if (qualifiedType.startsWith("polars")) {
      if (qualifiedType.endsWith("DataFrame")) return "polars DataFrame ${value.shape}"
      if (qualifiedType.endsWith("Series")) return "polars Series ${value.shape}"
    }
    return null
  }
}
