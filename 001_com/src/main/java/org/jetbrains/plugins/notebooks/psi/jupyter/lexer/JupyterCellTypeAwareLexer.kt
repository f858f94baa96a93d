package org.jetbrains.plugins.notebooks.psi.jupyter.lexer

import com.intellij.lexer.FlexAdapter
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer

/**
 * Lexer of the notebook's text form whose code markers tell their cell type in the header after "#%%".
 */
class JupyterCellTypeAwareLexer : FlexAdapter(_JupyterLexer()) {
  /**
   * _JupyterLexer maps header "md" and "raw" to their markers, and any other header, null
   * included, to a code marker.
   */
  companion object {
    /** The header of a marker line: "#%% sql" gives "sql"; a bare "#%%" gives null. */
    fun extractHeaderText(markerText: CharSequence): String? =
      markerText.removePrefix("#%%").trim().toString().takeIf { it.isNotEmpty() }
  }
}
