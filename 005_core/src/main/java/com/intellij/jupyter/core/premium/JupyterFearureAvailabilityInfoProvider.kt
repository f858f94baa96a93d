/*
 * Defines what callers ask about Jupyter features: view-only mode, modern table outputs and an
 * optional editor notification panel. Two abstract bases fix the first two answers for the
 * all-or-nothing cases. The no-features base leaves the panel to its subclasses, while the
 * all-features base returns none.
 */
package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel

sealed interface JupyterFearureAvailabilityInfoProvider {

  /**
   * If true, Jupyter Notebook is treated as view-only.
   */
  fun isViewOnly(): Boolean

  fun areModernTableOutputsAvailable(): Boolean

  fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel?

  abstract class NoFeaturesAvailable : JupyterFearureAvailabilityInfoProvider {
    override fun isViewOnly(): Boolean = true
    override fun areModernTableOutputsAvailable(): Boolean = false
  }

  abstract class AllFeaturesAvailable : JupyterFearureAvailabilityInfoProvider {
    override fun isViewOnly(): Boolean = false
    override fun areModernTableOutputsAvailable(): Boolean = true
    override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel? = null
  }
}
