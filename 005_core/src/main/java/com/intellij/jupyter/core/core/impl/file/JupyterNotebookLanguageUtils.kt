/*
 * Keeps a notebook's language as user data on the original file from
 * JupyterFileUtils.getOriginalFile, so lookups through any derived file share one key. Reads use
 * the cached value first, then fall back to the backed notebook's language and cache it.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.lang.Language
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object JupyterNotebookLanguageUtils {
  private val NOTEBOOK_LANGUAGE = Key<Language>("NOTEBOOK_LANGUAGE")

  fun getNotebookLanguage(file: VirtualFile): Language? {
    val originalFile = JupyterFileUtils.getOriginalFile(file)
    val cachedUserDataLanguage = originalFile.getUserData(NOTEBOOK_LANGUAGE)
    if (cachedUserDataLanguage != null) {
      return cachedUserDataLanguage
    }

    // takeIfBacked gives null for unbacked files, which makes this lookup null.
    val savedNotebookLanguage = BackedNotebookVirtualFile.takeIfBacked(originalFile)?.notebookOrNull?.language
    if(savedNotebookLanguage != null) {
      // Caches the value so later reads skip loading the notebook.
      setNotebookLanguage(originalFile, savedNotebookLanguage)
      return savedNotebookLanguage
    }

    return null
  }

  fun setNotebookLanguage(file: VirtualFile, language: Language?) {
    val originalFile = JupyterFileUtils.getOriginalFile(file)
    // Passing null clears the cached language.
    originalFile.putUserData(NOTEBOOK_LANGUAGE, language)
  }
}
