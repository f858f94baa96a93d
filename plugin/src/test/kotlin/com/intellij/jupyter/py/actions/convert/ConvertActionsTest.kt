/*
 * Drives the plug-in's registered convert and export actions as the project view would, through
 * update and then actionPerformed, and waits for the files they write in the background. event and
 * invoke build a data context with the project and the selected files. saveAs replaces the file
 * chooser service, so the save dialog answers at once with a file in the folder it starts in.
 * awaitText polls a path until it holds a given string, for at most 25 seconds. The tests cover
 * notebook to script and back, the action staying hidden for a mixed selection, and script to
 * notebook with the saved cells checked. They also cover nbconvert export to a markdown file and
 * to stdout.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jackson
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 11: the convert and export actions plugin.xml registers write their files next to the source. */
class ConvertActionsTest {
  /**
   * The file goes in both as the single file and as a one-element array, so an action reading
   * either key finds it.
   */
  private fun event(action: AnAction, project: Project, file: VirtualFile): AnActionEvent {
    val context = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .add(CommonDataKeys.VIRTUAL_FILE, file)
      .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file))
      .build()
    // clone gives the event its own presentation, so update can change it without touching the
    // action's template.
    return AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
  }

  /** The file's text once it holds [expected]; the conversion and the export run in the background. */
  private fun awaitText(path: Path, expected: String): String {
    // Both conversions finish after actionPerformed returns, so the file is polled every 100 ms
    // for up to 25 seconds.
    val deadline = System.currentTimeMillis() + 25_000
    while (System.currentTimeMillis() < deadline) {
      // A missing file reads as empty, so the loop keeps waiting instead of failing before the
      // background task writes it.
      val text = if (Files.exists(path)) Files.readString(path) else ""
      if (text.contains(expected)) return text
      Thread.sleep(100)
    }
    // On timeout the message shows what the file held, or that there was no file.
    error("$path was not written: ${if (Files.exists(path)) Files.readString(path) else "no file"}")
  }

  /** The user saves in the folder the save dialog starts in, under the name it suggests or the one [rename] gives. */
  private fun saveAs(rename: (String) -> String = { it }) {
    // replaceService swaps the application's file chooser factory for one whose save dialog, given
    // a folder, answers with rename's name in that folder without showing anything.
    ApplicationManager.getApplication().replaceService(FileChooserFactory::class.java, object : FileChooserFactory() {
      override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = object : FileSaverDialog {
        override fun save(fileName: String): VirtualFileWrapper? = null
        override fun save(baseDir: VirtualFile, fileName: String) = VirtualFileWrapper(File(baseDir.path, rename(fileName)))
      }
    })
  }

  /** Invokes the registered action [id] on [file] as the project view does; false when it is not offered. */
  private fun invoke(id: String, project: Project, vararg files: VirtualFile): Boolean {
    // update runs first, as the platform does, and actionPerformed only if update left the action
    // enabled and visible.
    var offered = false
    SwingUtilities.invokeAndWait {
      val action = ActionManager.getInstance().getAction(id)
      // Only the file array is set, not the single file key, so the action judges the whole
      // selection.
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(*files)).build()
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      offered = event.presentation.isEnabledAndVisible
      if (offered) action.actionPerformed(event)
    }
    return offered
  }

  @Test
  fun `a notebook of two cells goes to a py script beside it and back to a notebook through the registered actions`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("squares.ipynb"), """
      {"cells": [
        {"cell_type": "markdown", "id": "m1", "metadata": {}, "source": ["# Squares"]},
        {"cell_type": "code", "execution_count": 1, "id": "c1", "metadata": {}, "outputs": [], "source": ["x = 3\n", "print(x * x)"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    // Only names ending in .ipynb are renamed. The script keeps its suggested name, and the
    // notebook made from it becomes back.ipynb instead of replacing squares.ipynb.
    saveAs { if (it.endsWith(".ipynb")) "back.ipynb" else it }
    val project = ProjectImpl(dir)
    fun file(name: String) = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve(name))!!
    assertTrue(invoke("Jupyter.ConvertJupyterToPython", project, file("squares.ipynb")))
    // The markdown cell becomes '#%% md' plus its text as a comment, '# # Squares'; the code cell
    // becomes '#%%' plus its two source lines joined.
    assertEquals("#%% md\n# # Squares\n#%%\nx = 3\nprint(x * x)", awaitText(dir.resolve("squares.py"), "print"))

    assertTrue(invoke("Jupyter.ConvertPythonToJupyter", project, file("squares.py")))
    val back = jackson.readTree(awaitText(dir.resolve("back.ipynb"), "print"))
    assertEquals(4, back["nbformat"].asInt(), back.toString())
    assertEquals(listOf("markdown", "code"), back["cells"].map { it["cell_type"].asText() })
    // Each source is joined when stored as an array of lines and trimmed at the end, so either
    // JSON form compares equal.
    assertEquals(listOf("# Squares", "x = 3\nprint(x * x)"), back["cells"].map { cell -> cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }.trimEnd() })
  }

  @Test
  fun `the convert to script action is not offered when the selection holds a file that is not a notebook`(@TempDir dir: Path) {
    // The notebook is only an empty JSON object; what matters here is the selection, not the
    // content.
    Files.writeString(dir.resolve("squares.ipynb"), "{}")
    Files.writeString(dir.resolve("notes.txt"), "x = 3")
    ApplicationManager.getApplication()
    val project = ProjectImpl(dir)
    fun file(name: String) = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve(name))!!
    // A .txt file in the selection must leave the action disabled or hidden, so invoke never runs
    // it.
    assertEquals(false, invoke("Jupyter.ConvertJupyterToPython", project, file("squares.ipynb"), file("notes.txt")))
    // With the action not run, no script appears.
    assertEquals(false, Files.exists(dir.resolve("squares.py")))
  }

  @Test
  fun `a py script becomes a notebook saved beside it through the registered convert action`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("squares.py"), "#%% md\n# # Squares\n#%%\nx = 3\nprint(x * x)\n")
    // the user takes the name the save dialog suggests, in the folder it starts in
    saveAs()
    val project = ProjectImpl(dir)
    val script = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("squares.py"))!!
    SwingUtilities.invokeAndWait {
      val action = ActionManager.getInstance().getAction("Jupyter.ConvertPythonToJupyter")
      val event = event(action, project, script)
      action.update(event)
      // The action must be offered for a .py file before it is performed.
      assertEquals(true, event.presentation.isEnabledAndVisible)
      action.actionPerformed(event)
    }
    // the notebook's document holds the script's cells; the file is saved beside the script
    fun document() = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("squares.ipynb"))
      ?.let { FileDocumentManager.getInstance().getCachedDocument(it) }
    val deadline = System.currentTimeMillis() + 25_000
    // document() is null until the notebook file exists and has a cached document, so the loop
    // waits for both and then for the text.
    while (document()?.text?.contains("Squares") != true) {
      check(System.currentTimeMillis() < deadline) { "squares.ipynb was not converted" }
      Thread.sleep(100)
    }
    SwingUtilities.invokeAndWait {} // the write action that set the text saves it too, on the EDT
    val document = document()!!
    // Splits the document into cells with the Jupyter language's cell lines provider, whose
    // intervals give each cell's type and text.
    val cells = NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(document)
    assertEquals(listOf(JupyterCellType.MARKDOWN, JupyterCellType.CODE), cells.map { it.toJupyterCellType(document) })
    assertEquals(listOf("# Squares", "x = 3\nprint(x * x)"), cells.map { it.getContentText(document).trimEnd() })
    // The document must already be saved, which the JSON read below relies on.
    assertEquals(false, FileDocumentManager.getInstance().isDocumentUnsaved(document))
    // the saved notebook holds the same cells, as nbformat 4
    val saved = jackson.readTree(Files.readString(dir.resolve("squares.ipynb")))
    assertEquals(4, saved["nbformat"].asInt(), saved.toString())
    assertEquals(listOf("markdown", "code"), saved["cells"].map { it["cell_type"].asText() })
    assertEquals(listOf("# Squares", "x = 3\nprint(x * x)"), saved["cells"].map { cell -> cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }.trimEnd() })
  }

  @Test
  fun `the export group's markdown action runs nbconvert and writes the markdown file`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("squares.ipynb"), """
      {"cells": [
        {"cell_type": "markdown", "id": "m1", "metadata": {}, "source": ["# Squares"]},
        {"cell_type": "code", "execution_count": 1, "id": "c1", "metadata": {}, "outputs": [{"name": "stdout", "output_type": "stream", "text": ["9\n"]}], "source": ["print(3 * 3)"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val project = ProjectImpl(dir)
    val notebook = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("squares.ipynb"))!!
    // The nbconvert export entries are children of this group; the group must be offered for the
    // notebook before its children are asked for.
    val group = ActionManager.getInstance().getAction("Jupyter.ConvertByNbConvert") as ActionGroup
    val groupEvent = event(group, project, notebook)
    group.update(groupEvent)
    assertEquals(true, groupEvent.presentation.isEnabledAndVisible)
    // Picks the one child whose format is markdown; single fails if none or several match.
    val markdown = group.getChildren(groupEvent).filterIsInstance<ConvertJupyterByNbConverterAction>().single { it.format == "markdown" }
    markdown.actionPerformed(event(markdown, project, notebook))
    // The export writes squares.md beside the notebook; the wait ends once the code cell's source
    // shows up in it.
    val text = awaitText(dir.resolve("squares.md"), "print(3 * 3)")
    assertTrue(text.contains("# Squares"), text)
    assertTrue(text.contains("print(3 * 3)"), text)
    // '9' appears only in the stored stream output, so this shows outputs are exported too.
    assertTrue(text.contains("9"), text)
  }

  @Test
  fun `an export with the stdout option hands back the converted text`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("squares.ipynb"), """{"cells": [{"cell_type": "code", "execution_count": null, "id": "c1", "metadata": {}, "outputs": [], "source": ["print(3 * 3)"]}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val notebook = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("squares.ipynb"))!!
    // --stdout makes nbconvert print the result instead of writing a file, and the call hands back
    // that text.
    val text = runBlocking { NbConverterUtils.execNbConvertExportCode(ProjectImpl(dir), notebook, "markdown", nbconvertArgs = arrayOf("--stdout")) }
    assertTrue(text.contains("print(3 * 3)"), text)
  }
}
