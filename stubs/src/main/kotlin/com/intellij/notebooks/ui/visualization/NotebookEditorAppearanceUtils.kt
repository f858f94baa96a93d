// Stand-in for the host's helpers that tell how a notebook editor is shown.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind

object NotebookEditorAppearanceUtils {
  fun isDiffKind(editor: Editor): Boolean = editor.editorKind == EditorKind.DIFF

  @get:JvmName("isDiffKindEditor")
  val Editor.isDiffKind: Boolean get() = isDiffKind(this)

  /** A notebook's own main editor, not a diff side, console or preview. */
  fun Editor.isOrdinaryNotebookEditor(): Boolean = editorKind == EditorKind.MAIN_EDITOR
}
