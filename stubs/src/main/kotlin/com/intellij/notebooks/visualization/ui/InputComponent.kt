// Stand-in for the host's input part of a cell view: it updates, folds and takes the caret.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.UpdateContext

interface InputComponent {
  fun updateInput(ctx: UpdateContext)
  fun updateFolding(ctx: UpdateContext, folded: Boolean)
  fun requestCaret()
}
