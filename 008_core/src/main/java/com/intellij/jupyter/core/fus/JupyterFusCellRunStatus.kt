/*
 * Cell run states reported with goto-button clicks and finished-cell notification events.
 */
package com.intellij.jupyter.core.fus

enum class JupyterFusCellRunStatus {
  STOPPED_OK,
  STOPPED_ERR,
  RUNNING,
  UNDEFINED,
}
