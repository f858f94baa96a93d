/*
 * Builds a feature checker for an editor and holds the edition and language tests it consults. The
 * edition test admits the listed paid IDE editions and the client, and also passes in unit-test
 * mode. The language test reads the language name from the notebook's metadata.
 */
@file:JvmName("JupyterFeatureAvailabilityCheckerKt")

package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.util.PlatformUtils

private val notebookLanguagesAvailableEverywhere = setOf("kotlin")

val Editor.jupyterFeatureAvailabilityChecker: JupyterFearureAvailabilityInfoProvider
  get() {
    return JupyterFeatureAvailabilityChecker(JupyterFeatureAvailabilityContext(this))
  }

internal fun isJupyterPermittingEnvironment(): Boolean {
  return PlatformUtils.isJetBrainsClient() ||
         PlatformUtils.isIdeaUltimate() ||
         PlatformUtils.isPyCharmPro() ||
         PlatformUtils.isDataSpell() ||
         ApplicationManager.getApplication().isUnitTestMode
}


internal fun isCommunityOrFreeTier(): Boolean = PlatformUtils.isCommunityEdition()

internal fun JupyterFeatureAvailabilityContext.isPermittedLanguage(): Boolean {
  // If the notebook, metadata, language_info or name is missing, the result is false. The name is
  // lowercased first, so "Kotlin" matches "kotlin".
  val notebookLanguage = editor.notebookOrNull?.metadata?.getObject("language_info")?.getString("name")?.lowercase() ?: return false
  return notebookLanguagesAvailableEverywhere.contains(notebookLanguage)
}
