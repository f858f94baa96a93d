package com.intellij.jupyter.diff.extensions

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.util.TextDiffType
import com.intellij.jupyter.diff.util.JupyterDiffViewer
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Job 19: two versions of a notebook go through the host's diff tools to the plug-in's diff tool (plugin.xml) and its notebook diff viewer. */
class NotebookDiffTest {
  /**
   * Cell "a"'s source and cell "c"'s output text vary. Both are inserted unescaped into JSON
   * strings, so they must hold no quotes or backslashes.
   */
  private fun notebook(source: String, output: String) = """
    {"cells": [
      {"cell_type": "code", "execution_count": 1, "id": "a", "metadata": {}, "outputs": [], "source": ["$source"]},
      {"cell_type": "markdown", "id": "b", "metadata": {}, "source": ["# Notes"]},
      {"cell_type": "code", "execution_count": 2, "id": "c", "metadata": {},
       "outputs": [{"name": "stdout", "output_type": "stream", "text": ["$output\n"]}], "source": ["print(x)"]}
     ],
     "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
  """.trimIndent()

  /** Shows the diff of two texts of notebook type in the host's diff panel and gives the viewer its tool made. */
  private fun <T> diff(before: String, after: String, check: (FrameDiffTool.DiffViewer) -> T): T {
    // Set before each request panel is made; nothing clears them afterwards, so they stay set for
    // the rest of the test run.
    System.setProperty("jupyter.diff.viewer", "true")
    System.setProperty("jupyter.diff.viewer.output", "true")
    ApplicationManager.getApplication()
    val project = ProjectImpl(Files.createTempDirectory("diff"))
    var result: T? = null
    SwingUtilities.invokeAndWait {
      val factory = DiffContentFactory.getInstance()
      val request = SimpleDiffRequest("nb.ipynb", factory.create(project, before, JupyterFileType),
                                      factory.create(project, after, JupyterFileType), "Base", "Yours")
      val panel = DiffManager.getInstance().createRequestPanel(project, project, null)
      panel.setRequest(request)
      // check runs on the Swing thread; its result is carried out through result and returned once
      // invokeAndWait is done.
      result = check(panel.activeViewer!!)
    }
    return result!!
  }

  /** The ordinals of the cells whose lines the viewer's text changes touch, on the right side. */
  private fun changedCells(viewer: JupyterDiffViewer): List<Int> {
    val cells = NotebookCellLines.get(viewer.editor2).intervals
    // Maps each change to the right-side cell holding its first line. single fails if that line
    // falls outside every cell.
    return viewer.model.allChanges.map { change -> cells.single { change.fragment.startLine2 in it.lines }.ordinal }
  }

  /** The ordinals of the right side's cells whose output components the viewer coloured as inserted. */
  private fun changedOutputCells(viewer: JupyterDiffViewer): List<Int> {
    // Output differences are not in the text change list; they are found by the inserted colour on
    // output components.
    val inserted = TextDiffType.INSERTED.getColor(viewer.editor2)
    return NotebookCellInlayManager.get(viewer.editor2)!!.cells
      .filter { cell -> cell.view?.outputComponents.orEmpty().any { it.background == inserted } }.map { it.interval.ordinal }
  }

  @Test
  fun `the notebook diff names the cell whose source changed and the cell whose output changed`() {
    diff(notebook("x = 1", "1"), notebook("x = 2", "2")) { viewer ->
      viewer as JupyterDiffViewer
      // Cell 0 ("a") changed its source; cells "b" and "c" have no text change; the output of "c" is the second difference.
      assertEquals(listOf(0), changedCells(viewer))
      // One source change plus one output change gives two, although changedCells lists only cell
      // 0.
      assertEquals("2 differences", viewer.statusTextMessage)
      assertEquals(listOf(2), changedOutputCells(viewer))
    }
    diff(notebook("x = 1", "1"), notebook("x = 1", "2")) { viewer ->
      viewer as JupyterDiffViewer
      // Only an output differs, so there is no text change, yet the status still counts one
      // difference and the contents are unequal.
      assertEquals(emptyList<Int>(), changedCells(viewer))
      assertEquals("1 difference", viewer.statusTextMessage)
      assertFalse(viewer.model.isContentsEqual)
    }
  }

  @Test
  fun `a side that is not a notebook is shown by the plain side-by-side viewer`() {
    // The right side is not notebook JSON, so the plain viewer is used and the whole text is a
    // single change.
    diff(notebook("x = 1", "1"), "not a notebook") { viewer ->
      assertEquals(SimpleDiffViewer::class.java, viewer.javaClass)
      assertEquals(1, (viewer as SimpleDiffViewer).model.allChanges.size)
    }
  }
}
