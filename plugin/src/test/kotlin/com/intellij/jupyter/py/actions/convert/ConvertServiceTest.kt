/*
 * Converts a notebook to a Python script and back through ConvertService on files in a temp
 * folder. It also checks that a source other than a script leaves the target as it was. Targets
 * are created empty before each call, since the service takes virtual files that must already
 * exist. The round trip is read through the Jupyter cell lines provider, which splits the notebook
 * document into cell intervals.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ConvertServiceTest {
  private val notebook = """
    {"cells": [
      {"cell_type": "markdown", "id": "m1", "metadata": {}, "source": ["# Squares\n", "Two lines."]},
      {"cell_type": "code", "execution_count": null, "id": "c1", "metadata": {}, "outputs": [], "source": ["x = 3\n", "print(x * x)"]}
     ],
     "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
  """.trimIndent()

  /**
   * Refreshes so that files just written are found; the !! fails the test otherwise.
   */
  private fun file(path: Path) = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!

  @Test
  fun `a notebook of two cells goes to a py script and back with its cell types and sources`(@TempDir dir: Path) = runBlocking {
    ApplicationManager.getApplication()
    Files.writeString(dir.resolve("squares.ipynb"), notebook)
    Files.createFile(dir.resolve("squares.py"))
    Files.createFile(dir.resolve("back.ipynb"))

    ConvertService.convertJupyterToPython(file(dir.resolve("squares.ipynb")), file(dir.resolve("squares.py")))
    // A markdown cell becomes a "#%% md" marker with each line prefixed by "# ", and a code cell
    // becomes a bare "#%%" marker with its lines unchanged. No newline follows the last line.
    assertEquals("#%% md\n# # Squares\n# Two lines.\n#%%\nx = 3\nprint(x * x)", Files.readString(dir.resolve("squares.py")))

    ConvertService.convertPythonToJupyter(ProjectImpl(dir), file(dir.resolve("squares.py")), file(dir.resolve("back.ipynb")))
    val document = FileDocumentManager.getInstance().getDocument(file(dir.resolve("back.ipynb")))!!
    val cells = NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(document)
    assertEquals(listOf(JupyterCellType.MARKDOWN, JupyterCellType.CODE), cells.map { it.toJupyterCellType(document) })
    // The "# " prefixes are gone again from the cells' content text.
    assertEquals(listOf("# Squares\nTwo lines.", "x = 3\nprint(x * x)"), cells.map { it.getContentText(document) })
  }

  @Test
  fun `a source that is not a script leaves the notebook untouched`(@TempDir dir: Path) = runBlocking {
    ApplicationManager.getApplication()
    // The text carries a cell marker, but the file ends in .txt.
    Files.writeString(dir.resolve("notes.txt"), "#%%\nx = 1")
    Files.createFile(dir.resolve("notes.ipynb"))

    ConvertService.convertPythonToJupyter(ProjectImpl(dir), file(dir.resolve("notes.txt")), file(dir.resolve("notes.ipynb")))
    // No document is cached for the target, and the file stays empty.
    assertEquals(null, FileDocumentManager.getInstance().getCachedDocument(file(dir.resolve("notes.ipynb"))))
    assertEquals("", Files.readString(dir.resolve("notes.ipynb")))
  }
}
