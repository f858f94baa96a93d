/*
 * Decides whether premium notebook features are available: on for the platform products checked,
 * in unit test mode, or for a notebook whose language ID equals "kotlin" ignoring case. The
 * notebook and editor properties use the language check, while assertPremiumFeaturesEnabled checks
 * only the platform and test mode.
 */
package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterLanguageData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.getLanguageData
import com.intellij.jupyter.core.jupyter.nbformat.getLanguageID
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.util.PlatformUtils

val JupyterNotebook.isPremiumFeaturesEnabled: Boolean
  get() = isPremiumFeaturesEnabled(getLanguageData(this))

val Editor.isPremiumFeaturesEnabled: Boolean
  get() {
    // Throws IllegalStateException when the editor has no notebook, so only call this on notebook
    // editors.
    val notebook = this.notebookOrNull ?: error("Notebook not found for editor")
    return notebook.isPremiumFeaturesEnabled
  }

private fun isPremiumFeaturesEnabled(languageData: JupyterLanguageData): Boolean {
  // Example: language ID "Kotlin" yields true even when the platform check returns false.
  return isPremiumFeaturesEnabled() || getLanguageID(languageData).equals("kotlin", true)
}

private fun isPremiumFeaturesEnabled(): Boolean {
  return PlatformUtils.isIdeaUltimate() || PlatformUtils.isPyCharmPro() || PlatformUtils.isDataSpell() || ApplicationManager.getApplication().isUnitTestMode
}

fun assertPremiumFeaturesEnabled() {
  if (!isPremiumFeaturesEnabled()) {
    error("Premium features are not available")
  }
}
