/*
 * Editor extension properties that resolve an editor's backing notebook file, notebook model and
 * notebook PSI file.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

val Editor.notebookFileOrNull: BackedNotebookVirtualFile? get() = JupyterHelper.getJupyterFile(this)
val Editor.notebookOrNull: JupyterNotebook? get() = JupyterHelper.getJupyterNotebook(this)
/**
 * Throws NullPointerException when the editor has no notebook file, so use it only where one is
 * known to exist.
 */
val Editor.notebookFile get() = notebookFileOrNull!!


/**
 * Null when the editor has no project or its document has no PSI file; otherwise defers to the
 * PsiFile extension of the same name.
 */
val Editor.notebookPsiFileFromProviders: NotebookPsiFile?
  get() = project?.let { PsiDocumentManager.getInstance(it)?.getPsiFile(this.document) }?.notebookPsiFileFromProviders
