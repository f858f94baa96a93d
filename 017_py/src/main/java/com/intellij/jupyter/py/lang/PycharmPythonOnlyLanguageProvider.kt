/*
 * Gives notebooks the Jupyter Python dialect as their template language only in PyCharm builds
 * that are not DataSpell; elsewhere it returns null whatever the file or onlyCache.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import org.jetbrains.plugins.notebooks.psi.jupyter.NotebookLanguageProvider

class PycharmPythonOnlyLanguageProvider : NotebookLanguageProvider {
  override fun getTemplateLanguage(file: VirtualFile, onlyCache: Boolean): Language? {
    return if (PlatformUtils.isPyCharm() && !PlatformUtils.isDataSpell()) {
      JupyterPyDialect
    }
    else {
      null
    }
  }
}
