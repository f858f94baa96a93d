// Stand-in for the host's controller that keeps the inlays and highlighters of one notebook cell up to date by itself.
package com.intellij.notebooks.visualization.controllers.selfUpdate

import com.intellij.openapi.Disposable

interface SelfManagedCellController : Disposable {
  /** Recreates what the controller shows when it is missing or out of date; a controller that keeps itself current has nothing to do. */
  fun checkAndRebuildInlays() {}

  override fun dispose() {}
}
