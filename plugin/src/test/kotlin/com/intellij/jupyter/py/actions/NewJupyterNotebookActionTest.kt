/*
 * Performs the new-notebook action with a data context that names the project and a view fixed on
 * the temp folder, while the test input dialog answers the name prompt. The written file is read
 * back as JSON and checked for its format, kernel spec and cell types. The editor manager must
 * show it as the only open file.
 */
package com.intellij.jupyter.py.actions

import com.intellij.ide.IdeView
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.impl.file.PsiDirectoryFactory
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 11: the registered new-notebook action makes a notebook from its template in the chosen folder and opens it. */
class NewJupyterNotebookActionTest {
  @Test
  fun `a new notebook is an nbformat 4 file with a Python 3 kernel spec, opened in the editor`(@TempDir dir: Path) {
    ApplicationManager.getApplication()
    val project = ProjectImpl(dir)
    val folder = PsiDirectoryFactory.getInstance(project).createDirectory(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!)
    // Both methods return the temp folder, so the action never has to ask for a directory.
    val view = object : IdeView {
      override fun getDirectories(): Array<PsiDirectory> = arrayOf(folder)
      override fun getOrChooseDirectory(): PsiDirectory = folder
    }
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(LangDataKeys.IDE_VIEW, view).build()
    // The name prompt is answered with analysis, and finally resets the dialog so later prompts
    // are not answered.
    TestDialogManager.setTestInputDialog { "analysis" }
    try {
      SwingUtilities.invokeAndWait {
        val action = ActionManager.getInstance().getAction("NewJupyterNotebook")
        // The action is performed directly, without an update call first.
        action.actionPerformed(AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null))
      }
    }
    finally {
      TestDialogManager.setTestInputDialog(null)
    }
    // The .ipynb extension is added to the entered name.
    val notebook = jackson.readTree(Files.readString(dir.resolve("analysis.ipynb")))
    assertEquals(4, notebook["nbformat"].asInt())
    assertEquals("python3", notebook["metadata"]["kernelspec"]["name"].asText())
    // The template holds exactly one cell, and it is a code cell.
    assertEquals(listOf("code"), notebook["cells"].map { it["cell_type"].asText() })
    assertEquals(listOf("analysis.ipynb"), FileEditorManager.getInstance(project).openFiles.map { it.name })
  }
}
