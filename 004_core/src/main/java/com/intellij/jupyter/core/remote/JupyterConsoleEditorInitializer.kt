/*
 * Declares an extension point through which implementations receive a console EditorImpl after it
 * has been created.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterConsoleEditorInitializer {
  fun editorCreated(editor: EditorImpl)
  companion object {
    val EP = ExtensionPointName.create<JupyterConsoleEditorInitializer>("com.intellij.jupyter.split.common.jupyterConsoleEditorInitializer")
  }
}
