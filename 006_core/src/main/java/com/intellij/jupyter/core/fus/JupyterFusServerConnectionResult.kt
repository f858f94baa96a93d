/*
 * Two-value outcome, ERROR or OK, recording whether a server connection attempt succeeded.
 */
package com.intellij.jupyter.core.fus

internal enum class JupyterFusServerConnectionResult {
  ERROR,
  OK
}
