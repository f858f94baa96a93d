/*
 * Lets plugins register feature answers for notebooks in an eligible language. Each customizer
 * reports through isApplicable whether it covers a given editor context.
 */
package com.intellij.jupyter.core.premium

import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterFeatureAvailabilityCustomizer : JupyterFearureAvailabilityInfoProvider {
  /**
   * Checks whether this information applies to the given context.
   */
  fun isApplicable(context: JupyterFeatureAvailabilityContext): Boolean

  companion object {
    internal val EP_NAME = ExtensionPointName.create<JupyterFeatureAvailabilityCustomizer>("com.intellij.jupyter.core.premium.jupyterFeatureAvailabilityCustomizer")
  }
}
