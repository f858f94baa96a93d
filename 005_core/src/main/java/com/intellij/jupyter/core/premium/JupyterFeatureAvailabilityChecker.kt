/*
 * Answers feature questions for one editor by handing them to a provider chosen from the IDE
 * edition, the notebook's language and the registered customizers. The edition test runs first, so
 * a permitting IDE grants everything whatever the language. The choice is made again on each call,
 * so answers follow the current notebook metadata and extension list.
 */
package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel

internal class JupyterFeatureAvailabilityChecker(
  private val context: JupyterFeatureAvailabilityContext
) : JupyterFearureAvailabilityInfoProvider {

  // Resolved on every access; null when no single applicable customizer exists for a permitted language
  private val customizer: JupyterFearureAvailabilityInfoProvider?
    get() = when {
      isJupyterPermittingEnvironment() -> AllJupyterFeaturesAvailable
      context.isPermittedLanguage() ->
        JupyterFeatureAvailabilityCustomizer.EP_NAME.extensionList.singleOrNull { it.isApplicable(context) }
      else -> if (isCommunityOrFreeTier()) NoJupyterFeaturesAvailableInFreeTier else NoJupyterFeaturesAvailableInCommercialIdes
    }

  /**
   * singleOrNull gives null when zero or several customizers apply; the editor is then view-only,
   * without modern tables or a panel.
   */
  override fun isViewOnly(): Boolean = customizer?.isViewOnly() ?: true

  override fun areModernTableOutputsAvailable(): Boolean = customizer?.areModernTableOutputsAvailable() ?: false

  override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel? = customizer?.createNotificationPanel(jupyterEditor)
}
