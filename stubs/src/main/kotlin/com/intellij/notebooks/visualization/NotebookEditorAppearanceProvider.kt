// Stand-in for the host's extension that gives an editor its notebook appearance.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key

interface NotebookEditorAppearanceProvider {
  fun create(editor: Editor): NotebookEditorAppearance?

  companion object {
    val EP_NAME: ExtensionPointName<NotebookEditorAppearanceProvider> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.editor.notebookEditorAppearanceProvider")
    private val KEY = Key.create<NotebookEditorAppearance>("NotebookEditorAppearance")

    /** Gives the editor the appearance of the first provider that has one for it. */
    fun install(editor: Editor) {
      EP_NAME.extensionList.firstNotNullOfOrNull { it.create(editor) }?.let { editor.putUserData(KEY, it) }
    }

    fun getAppearance(editor: Editor): NotebookEditorAppearance? = editor.getUserData(KEY)
  }
}
