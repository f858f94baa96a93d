/*
 * Resolves a notebook file's language from progressively costlier sources: the loaded notebook of
 * a backed file, a language stored on the file, then one stored on its parent, and finally a full
 * read of the notebook, whose result is stored back on the file.
 */
@file:JvmName("NotebookLanguageDetectorKt")

package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

internal fun VirtualFile.getNotebookLanguage(cachedOnly: Boolean = false): Language? {
  val file = JupyterFileUtils.getOriginalFile(this)
  BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull?.let { return it.language }

  JupyterNotebookLanguageUtils.getNotebookLanguage(file)?.let { return it }
  file.parent?.let { JupyterNotebookLanguageUtils.getNotebookLanguage(it) }?.let { return it }

  // With cachedOnly set, it stops before reading the notebook.
  if (cachedOnly) return null
  return JupyterFileUtils.readNotebookOrNull(file)?.language?.also { JupyterNotebookLanguageUtils.setNotebookLanguage(file, it) }
}
