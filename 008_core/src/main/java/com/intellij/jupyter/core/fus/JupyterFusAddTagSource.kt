/*
 * Places the add-tag dialog opens from, logged alongside the dialog's result.
 */
package com.intellij.jupyter.core.fus

enum class JupyterFusAddTagSource {
  CONTEXT_MENU,
  INLAY_BUTTON
}
