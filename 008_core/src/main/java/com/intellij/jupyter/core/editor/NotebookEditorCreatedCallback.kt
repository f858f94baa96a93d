/*
 * Lets extensions react to each new notebook editor: implementations register under the extension
 * point ID, and call passes the editor to every registered extension in list order.
 */
package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Callback triggered when a new notebook editor is created.
 */
interface NotebookEditorCreatedCallback {
  fun editorCreated(editor: Editor)

  companion object {
    private const val ID = "com.intellij.jupyter.core.editor.notebookEditorCreatedCallback"

    fun call(editor: Editor) {
      EP_NAME.extensionList.forEach { it.editorCreated(editor) }
    }

    private val EP_NAME = ExtensionPointName.create<NotebookEditorCreatedCallback>(ID)
  }
}
