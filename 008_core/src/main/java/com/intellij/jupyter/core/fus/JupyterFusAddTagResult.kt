/*
 * Outcomes of the add-tag dialog, logged by name in the collector's add-tag event.
 */
package com.intellij.jupyter.core.fus

enum class JupyterFusAddTagResult {
  TAG_ADDED,
  CANCEL
}
