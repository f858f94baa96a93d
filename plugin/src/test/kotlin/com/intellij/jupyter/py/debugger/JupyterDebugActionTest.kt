package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 14: behind the edition check (the editor made editable by the test), the registered debug action is offered on a selected Python code cell, through its cell type's provider. */
class JupyterDebugActionTest {
  @Test
  fun `the debug action is enabled on a code cell and hidden on a markdown cell`() {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("debug.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]}
       ],
       "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      val editor = fileEditor.editor
      val context = notebookEditorContext(project, file, fileEditor)
      val action = ActionManager.getInstance().getAction("JupyterDebugAction")
      /** Enabled and visible after the update with the caret on the line that holds [text]. */
      fun updateOn(text: String): Pair<Boolean, Boolean> {
        // The caret goes to the first occurrence of [text]. Each probe text occurs once in the
        // document.
        editor.caretModel.moveToOffset(editor.document.text.indexOf(text))
        // The event uses the toolbar place and kind, and the template presentation is cloned so
        // the action's own stays untouched.
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.EDITOR_TOOLBAR, ActionUiKind.TOOLBAR, null)
        action.update(event)
        return event.presentation.isEnabled to event.presentation.isVisible
      }
      // The freshly opened editor is a viewer, so the action is both disabled and hidden.
      assertEquals(false to false, updateOn("x = 1"), "in the view-only editor of a product edition that permits no editing")
      // as the editor provider does where the product edition permits editing
      (editor as EditorEx).isViewer = false
      // Once the editor is editable, a code cell under the caret enables and shows the action.
      assertEquals(true to true, updateOn("x = 1"), "on the code cell")
      // A markdown cell gets the action disabled and hidden, not just greyed out.
      assertEquals(false to false, updateOn("# Title"), "on the markdown cell")
    }
  }
}
