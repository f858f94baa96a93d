package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterLanguageData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.languageData
import com.intellij.jupyter.core.jupyter.nbformat.languageID
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.util.PlatformUtils

val JupyterNotebook.isPremiumFeaturesEnabled: Boolean
  get() = isPremiumFeaturesEnabled(this.languageData)

val Editor.isPremiumFeaturesEnabled: Boolean
  get() {
    // Throws IllegalStateException when the editor has no notebook, so call this only from
    // notebook editors.
    val notebook = this.getNotebookOrNull() ?: error("Notebook not found for editor")
    return notebook.isPremiumFeaturesEnabled
  }

private fun isPremiumFeaturesEnabled(languageData: JupyterLanguageData): Boolean {
  // Kotlin notebooks are enabled in any IDE edition; the match ignores case, so "Kotlin" or
  // "KOTLIN" also qualifies.
  return isPremiumFeaturesEnabled() || languageData.languageID.equals("kotlin", true)
}

private fun isPremiumFeaturesEnabled(): Boolean {
  // Unit-test mode counts as premium so tests run without an Ultimate, Pro or DataSpell build.
  return PlatformUtils.isIdeaUltimate() || PlatformUtils.isPyCharmPro() || PlatformUtils.isDataSpell() || ApplicationManager.getApplication().isUnitTestMode
}

/**
 * Checks the IDE edition only; the notebook language is not considered here.
 */
fun assertPremiumFeaturesEnabled() {
  if (!isPremiumFeaturesEnabled()) {
    error("Premium features are not available")
  }
}
