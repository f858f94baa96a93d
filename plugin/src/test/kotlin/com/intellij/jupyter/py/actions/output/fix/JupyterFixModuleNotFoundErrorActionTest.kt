/*
 * Checks the missing-module install offer in two ways. One is the registered action's update on an
 * opened notebook whose stored cell output is an error. The other is the filters the error output
 * providers give for such an error. updateOnCellWithError writes a one-cell notebook with the
 * given error name and value and opens it on the EDT. It then updates the action with a context
 * holding the project, file, file editor, editor and its content component, and returns the
 * presentation update left.
 */
package com.intellij.jupyter.py.actions.output.fix

import com.intellij.jupyter.core.jupyter.editor.outputs.error.JupyterErrorOutputFiltersProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.python.run.filter.PythonInstallPackageFilter
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 17: a cell whose output is a ModuleNotFoundError offers to install the missing module's package. */
class JupyterFixModuleNotFoundErrorActionTest {
  /**
   * ename and evalue go into the JSON unescaped, so they must not contain double quotes or
   * backslashes.
   */
  private fun updateOnCellWithError(dir: Path, ename: String, evalue: String): Presentation {
    val path = dir.resolve("imports.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": 1, "id": "c", "metadata": {},
         "outputs": [{"output_type": "error", "ename": "$ename", "evalue": "$evalue", "traceback": []}],
         "source": ["import shapely.geometry"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    lateinit var presentation: Presentation
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      // The editor and its content component go into the context beside the file, as for an action
      // invoked from inside the editor.
      val context = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project)
        .add(CommonDataKeys.VIRTUAL_FILE, file)
        .add(PlatformCoreDataKeys.FILE_EDITOR, fileEditor)
        .add(CommonDataKeys.EDITOR, fileEditor.editor)
        .add(PlatformCoreDataKeys.CONTEXT_COMPONENT, fileEditor.editor.contentComponent)
        .build()
      val action = ActionManager.getInstance().getAction("Jupyter.FixModuleNotFoundError")
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      // Only update is run; the install itself is never performed.
      action.update(event)
      presentation = event.presentation
    }
    return presentation
  }

  @Test
  fun `a missing module's error output offers to install its package`(@TempDir dir: Path) {
    // The value names shapely.geometry but the offer names shapely, the part before the first dot.
    val presentation = updateOnCellWithError(dir, "ModuleNotFoundError", "No module named 'shapely.geometry'")
    assertEquals(true, presentation.isEnabledAndVisible)
    assertEquals("Install package shapely", presentation.text)
  }

  @Test
  fun `another error offers no install`(@TempDir dir: Path) {
    val presentation = updateOnCellWithError(dir, "ImportError", "cannot import name 'x' from 'shapely'")
    // An ImportError with the same module in its message must leave the action disabled or hidden.
    assertEquals(false, presentation.isEnabledAndVisible)
  }

  @Test
  fun `a missing module's error output gets the filter that offers to install its package`(@TempDir dir: Path) {
    val path = dir.resolve("imports.ipynb")
    // This notebook has no stored outputs; the filters are asked for directly with an error name
    // and value.
    Files.writeString(path, """{"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["import shapely"]}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    lateinit var editor: EditorImpl
    SwingUtilities.invokeAndWait { editor = (FileEditorManager.getInstance(ProjectImpl(dir)).openFile(file, true).single() as TextEditor).editor as EditorImpl }
    // Every registered provider is asked, inside runBlocking, and their filters are flattened into
    // one list.
    val filters = runBlocking { JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.flatMap { it.getFilters(editor, "ModuleNotFoundError", "No module named 'shapely'") } }
    // Exactly one of the filters must be the Python install-package filter, so the install link is
    // offered once.
    assertEquals(1, filters.count { it is PythonInstallPackageFilter })
  }
}
