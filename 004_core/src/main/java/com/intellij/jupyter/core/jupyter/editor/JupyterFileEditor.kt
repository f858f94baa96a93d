/*
 * Reports an editor as Jupyter when Jupyter is already initialized for it, or else when its
 * document's file has the default Jupyter extension.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager

val Editor.isJupyter: Boolean
  get() {
    if (isJupyterInitialized(this)) {
      return true
    }
    val file = FileDocumentManager.getInstance().getFile(document) ?: return false
    return file.extension == JupyterFileType.defaultExtension
  }
