/*
 * Decides which PSI elements the Python test line-marker contributor treats as testable. Elements
 * outside Jupyter files always pass. Notebook elements pass only when they belong to a module and
 * notebook test detection is enabled.
 */
package com.intellij.jupyter.py.testing

import com.intellij.jupyter.core.jupyter.isJupyterFile
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiElement
import com.jetbrains.python.testing.PyTestLineMarkerContributorCustomizer

internal class JupyterTestLineMarkerContributorCustomizer: PyTestLineMarkerContributorCustomizer {

  /**
   * The module lookup runs first, so the settings are read only for elements that are inside a
   * module.
   */
  private fun isDetectInNotebook(element: PsiElement): Boolean =
    ModuleUtil.findModuleForPsiElement(element) != null
    && JupyterIntegratedToolsSettingsService.getInstance().state.isDetectedTestsInNotebook

  override fun isTestableElement(testElement: PsiElement): Boolean =
    !testElement.isJupyterFile() || isDetectInNotebook(testElement)
}
