/*
 * Registers a breadcrumbs provider for the Jupyter language that is off by default and accepts no
 * element, so it yields no breadcrumbs or sticky elements for notebooks.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.PsiElement
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider

/**
 * Disables breadcrumbs for Jupyter notebooks.
 */
class JupyterBreadcrumbsProvider : BreadcrumbsProvider {

  override fun getLanguages(): Array<Language> = arrayOf(JupyterLanguage)

  override fun isShownByDefault(): Boolean = false

  override fun acceptElement(element: PsiElement): Boolean = false

  override fun getElementInfo(element: PsiElement): String = ""

  override fun acceptStickyElement(e: PsiElement): Boolean = false
}
