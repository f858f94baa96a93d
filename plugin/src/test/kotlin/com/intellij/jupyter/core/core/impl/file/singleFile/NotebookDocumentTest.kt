package com.intellij.jupyter.core.core.impl.file.singleFile

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 1: an .ipynb opens in the plug-in's notebook editor (plugin.xml), a cell is edited in its document and it is saved as nbformat 4. */
class NotebookDocumentTest {
  @Test
  fun `opens a notebook in the editor, edits a cell and saves nbformat 4`() {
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
      assertTrue("x = 1" in text && "# Notes" in text, text)

      ApplicationManager.getApplication().runWriteAction {
        document.replaceString(text.indexOf("x = 1"), text.indexOf("x = 1") + 5, "x = 2")
      }
      FileDocumentManager.getInstance().saveAllDocuments()
    }

    val saved = jackson.readTree(Files.readString(path)) as ObjectNode
    assertEquals(4, saved["nbformat"].asInt())
    val cells = saved["cells"]
    assertEquals(listOf("code", "markdown"), cells.map { it["cell_type"].asText() })
    assertEquals(listOf("a", "b"), cells.map { it["id"].asText() })
    assertEquals("x = 2", cells[0]["source"].joinToString("") { it.asText() })
    assertEquals("# Notes", cells[1]["source"].joinToString("") { it.asText() })
  }
}
