package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jackson
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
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
  fun `insert a cell below, then move it up, saves the cells in the new order`() {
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
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      val context = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project)
        .add(CommonDataKeys.VIRTUAL_FILE, file)
        .add(PlatformCoreDataKeys.FILE_EDITOR, fileEditor)
        .add(CommonDataKeys.EDITOR, fileEditor.editor)
        .build()
      for (id in listOf("NotebookInsertCellBelowAction", "NotebookMoveCellUpAction")) {
        val action = ActionManager.getInstance().getAction(id)
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        action.update(event)
        assertEquals(true, event.presentation.isEnabled, id)
        action.actionPerformed(event)
      }
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    val cells = jackson.readTree(Files.readString(path))["cells"].toList()
    assertEquals(listOf("markdown", "code", "code"), cells.map { it["cell_type"].asText() })
    assertEquals("m", cells[0]["id"].asText())
    assertEquals("c", cells[2]["id"].asText())
    assertEquals("", cells[1]["source"].joinToString("") { it.asText() })
  }
}
