/*
 * Writes a two-cell notebook (a markdown cell, then a code cell) into a temporary directory, opens
 * it in a project rooted there and, on the UI thread, builds the editor's data context the way
 * actions receive it. It reads the managed server info from that context and checks that the info
 * belongs to the project's single module and works in the notebook's directory. It then updates
 * both registered server actions against the same context and expects start enabled and stop
 * disabled, because nothing has started a server.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 5 (a rule of the managed server): a notebook of the project's module has a managed server; start is offered, stop only once one runs. */
class ManagedServerActionsTest {
  @Test
  fun `a notebook's managed server is its module's, and only start is offered while none runs`() {
    val dir = Files.createTempDirectory("managed")
    val path = dir.resolve("two.ipynb")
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
    // Opening, context building and action updates all run inside invokeAndWait, so the test waits
    // for the UI thread, and an assertion that fails there is rethrown to this test wrapped in an
    // InvocationTargetException.
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      val context = notebookEditorContext(project, file, fileEditor)
      val info = context.getManagedInfoByFile()!!
      assertEquals(ModuleManager.getInstance(project).modules.single(), info.module)
      assertEquals(dir.toString(), info.workingDirectory)
      // Each action is updated with a fresh clone of its template presentation, so the enabled
      // flag read back comes only from this update; the list keeps the order start, stop.
      val enabled = listOf("JupyterStartServerAction", "JupyterStopServerAction").map { id ->
        val action = ActionManager.getInstance().getAction(id)
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        action.update(event)
        event.presentation.isEnabled
      }
      // Start enabled and stop disabled, which is the state before any server of this module runs.
      assertEquals(listOf(true, false), enabled)
    }
  }
}
