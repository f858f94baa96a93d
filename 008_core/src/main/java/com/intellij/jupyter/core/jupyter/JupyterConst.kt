/*
 * Marker strings; DELIMITER_MD is DELIMITER plus a space and md, giving "#%% md".
 */
package com.intellij.jupyter.core.jupyter

object JupyterConst {
  const val DELIMITER = "#%%"
  const val DELIMITER_MD = "$DELIMITER md"
}
