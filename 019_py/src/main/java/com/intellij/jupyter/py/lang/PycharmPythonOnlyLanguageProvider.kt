package com.intellij.jupyter.py.lang

import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import org.jetbrains.plugins.notebooks.psi.jupyter.NotebookLanguageProvider

/**
 * Provides the Python Jupyter dialect for all kinds of notebooks when running in PyCharm
 */
class PycharmPythonOnlyLanguageProvider : NotebookLanguageProvider {
  /**
   * file and onlyCache are ignored; only the running IDE decides, and outside PyCharm this always
   * returns null.
   */
  override fun getTemplateLanguage(file: VirtualFile, onlyCache: Boolean): Language? =
    if (PlatformUtils.isPyCharm())
      JupyterPyDialect
    else
      null
}
