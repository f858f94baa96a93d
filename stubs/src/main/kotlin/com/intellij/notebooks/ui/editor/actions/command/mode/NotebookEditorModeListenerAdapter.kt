// Stand-in for the host's adapter that keeps an editor's look (caret, selection) in step with its notebook mode;
// the stand-in editor's look does not depend on the mode, so there is nothing to keep in step.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor

object NotebookEditorModeListenerAdapter {
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun setupForEditor(editor: Editor) {}
}
