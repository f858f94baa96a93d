/*
 * Tells whether an editor shows a Jupyter notebook. It is true when already initialized, otherwise
 * when the document's PSI file has JupyterFileType.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.getApplication

fun Editor.isJupyter(): Boolean {
  if (isJupyterInitialized()) return true

  val project = project ?: return false

  // PSI access needs the read lock, hence the read action.
  val file = getApplication().runReadAction(
    Computable { PsiDocumentManager.getInstance(project).getPsiFile(document) }
  ) ?: return false
  return file.fileType == JupyterFileType
}
