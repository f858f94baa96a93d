/*
 * Finds the language of a notebook, always working on the original file behind the given one. A
 * language already cached on that file wins. Otherwise the notebook is read and its language is
 * cached. Language.ANY is returned when the read gives nothing.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.NotebookLanguageProvider

class NotebookMetadataLanguageProvider : NotebookLanguageProvider {
  override fun getTemplateLanguage(file: VirtualFile, onlyCache: Boolean): Language? {
    val original = JupyterFileUtils.getOriginalFile(file)
    JupyterNotebookLanguageUtils.getNotebookLanguage(original)?.let {
      return it
    }
    // With onlyCache set, a missing cache entry gives null without reading the file.
    if (onlyCache) {
      return null
    }

    return JupyterFileUtils.readNotebookOrNull(original)?.language?.also {
      JupyterNotebookLanguageUtils.setNotebookLanguage(original, it)
    } ?: Language.ANY
  }
}
