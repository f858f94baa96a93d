/*
 * Marks every Jupyter feature as available, with no notification panel.
 */
package com.intellij.jupyter.core.premium

object AllJupyterFeaturesAvailable : JupyterFearureAvailabilityInfoProvider.AllFeaturesAvailable()
