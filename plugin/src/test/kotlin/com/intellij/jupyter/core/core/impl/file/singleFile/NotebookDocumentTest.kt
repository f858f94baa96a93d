/*
 * Checks that an .ipynb opened in a text editor shows its cells as document text, and that edits
 * to that text are saved back as nbformat 4 JSON. editAndSave writes a fixed two-cell notebook
 * (code "a", markdown "b") to a new temporary folder and opens it on the event thread. It applies
 * the caller's edit in a write action, saves all documents and returns the saved cells. Each test
 * then compares cell types, ids and sources.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 1: an .ipynb opens in the plug-in's notebook editor (plugin.xml), its document is edited and it is saved as nbformat 4. */
class NotebookDocumentTest {
  @Test
  fun `opens a notebook in the editor, edits a cell and saves nbformat 4`() {
    // Replaces exactly the five characters of "x = 1", so only the first cell's source changes and
    // both cells keep their ids.
    val cells = editAndSave { document, text ->
      document.replaceString(text.indexOf("x = 1"), text.indexOf("x = 1") + 5, "x = 2")
    }
    assertEquals(listOf("code", "markdown"), cells.map { it["cell_type"].asText() })
    assertEquals(listOf("a", "b"), cells.map { it["id"].asText() })
    assertEquals(listOf("x = 2", "# Notes"), cells.map { source(it) })
  }

  @Test
  fun `a cell typed into the document between two cells is saved between them`() {
    // Inserting a "#%%" line and code just before the markdown cell's "#%% md" marker adds a new
    // code cell between the two; the offset exists only if the document marks cells that way.
    val cells = editAndSave { document, text -> document.insertString(text.indexOf("#%% md"), "#%%\ny = 3\n") }
    assertEquals(listOf("code", "code", "markdown"), cells.map { it["cell_type"].asText() })
    assertEquals(listOf("x = 1", "y = 3", "# Notes"), cells.map { source(it) })
    // The existing cells keep their ids; the id of the new cell is not checked.
    assertEquals("a", cells[0]["id"].asText())
    assertEquals("b", cells[2]["id"].asText())
  }

  /**
   * Joins a source saved as an array of lines into one string, so ["a\n", "b"] gives "a\nb"; a
   * source saved as one string is used as it is.
   */
  private fun source(cell: JsonNode): String = cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }

  /** Opens a two-cell notebook through the file editor manager, edits its document in a write action, saves all and reads the saved cells. */
  private fun editAndSave(edit: (Document, String) -> Unit): List<JsonNode> {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("two.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [], "source": ["x = 1"]},
        {"cell_type": "markdown", "id": "b", "metadata": {}, "source": ["# Notes"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
      val document = editor.document
      val text = document.text
      // Ensures the document shows both cell sources, so the indexOf offsets the edits use are not
      // -1.
      assertTrue("x = 1" in text && "# Notes" in text, text)
      // Document changes need a write action, run here on the event thread.
      ApplicationManager.getApplication().runWriteAction { edit(document, text) }
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    // The cast fails if the saved file's top level is not a JSON object.
    val saved = jackson.readTree(Files.readString(path)) as ObjectNode
    assertEquals(4, saved["nbformat"].asInt())
    return saved["cells"].toList()
  }
}
