/*
 * Caches a notebook's language as user data on the original file. The getter reads the cache
 * first, otherwise takes the language from the backed notebook and stores it. The setter with null
 * clears the cache.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.lang.Language
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

internal object JupyterNotebookLanguageUtils {
  fun getNotebookLanguage(file: VirtualFile): Language? {
    val file = JupyterFileUtils.getOriginalFile(file)

    file.getUserData(NOTEBOOK_LANGUAGE)?.let { return it }

    // Null when the file is not backed or its notebook is not loaded; nothing is cached then, so
    // the next call tries again.
    val notebook = BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull?.language

    if (notebook != null)
      setNotebookLanguage(file, notebook)

    return notebook
  }

  fun setNotebookLanguage(file: VirtualFile, language: Language?) {
    val file = JupyterFileUtils.getOriginalFile(file)
    file.putUserData(NOTEBOOK_LANGUAGE, language)
  }

  private val NOTEBOOK_LANGUAGE = Key<Language>("NOTEBOOK_LANGUAGE")
}
