/*
 * Checks that notebook cell actions, looked up by id and run against the editor's data context,
 * change the cells saved to disk. invokeAndSave opens the notebook on the event thread and makes
 * the editor editable. For each action id it runs update and then actionPerformed, then saves all
 * documents and reads the saved cells back as "type id" strings. The four calls share one file and
 * project, so each one works on the notebook the calls before it left.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 2: cell commands, invoked by their registered action ids in the notebook editor, change the saved notebook. */
class NotebookCellActionsTest {
  @Test
  fun `insert, move, convert and delete change the saved cells as each says`() {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("cells.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    /** The saved cells after the actions: type and id ("new" for the inserted cell). */
    fun invokeAndSave(vararg ids: String): List<String> {
      SwingUtilities.invokeAndWait {
        val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
        // as the editor provider does where the product edition permits editing
        (fileEditor.editor as EditorEx).isViewer = false
        val context = notebookEditorContext(project, file, fileEditor)
        for (id in ids) {
          val action = ActionManager.getInstance().getAction(id)
          // Each event gets a clone of the template presentation, so update's enabled state is set
          // on that copy and not on the action's shared template.
          val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
          action.update(event)
          // A disabled action fails the test, with its id as the message, instead of being
          // skipped.
          assertEquals(true, event.presentation.isEnabled, id)
          action.actionPerformed(event)
        }
        // Saving writes the document to the .ipynb on disk, which is what the check below reads.
        FileDocumentManager.getInstance().saveAllDocuments()
      }
      // Ids "m" and "c" are kept; any other id gives null from takeIf, then "" from orEmpty, then
      // "new", so the check does not depend on the inserted cell's id.
      return jackson.readTree(Files.readString(path))["cells"].map { cell ->
        cell["cell_type"].asText() + " " + cell["id"].asText().takeIf { it == "m" || it == "c" }.orEmpty().ifEmpty { "new" }
      }
    }
    // From m, c: inserting below the current cell gives m, new, c, and moving the new cell up
    // gives new, m, c.
    assertEquals(listOf("code new", "markdown m", "code c"), invokeAndSave("NotebookInsertCellBelowAction", "NotebookMoveCellUpAction"))
    // The new cell, still current, turns from code to markdown.
    assertEquals(listOf("markdown new", "markdown m", "code c"), invokeAndSave("NotebookConvertToMarkdownCellAction"))
    // Moving it down swaps it with m.
    assertEquals(listOf("markdown m", "markdown new", "code c"), invokeAndSave("NotebookMoveCellDownAction"))
    // Deleting it leaves the two cells the file started with.
    assertEquals(listOf("markdown m", "code c"), invokeAndSave("NotebookDeleteCellAction"))
  }
}
