/*
 * Opens a notebook whose code cell stores six outputs and checks which component each one is shown
 * with, in order. The stream and error outputs become console text components whose escape codes
 * become coloured ranges. The PNG gets an image wrapper, while SVG, HTML and LaTeX each get a web
 * output panel that carries its own MIME data. The test then runs the "save text output" action
 * against the stream output's console, with a headless file chooser that is set before the action
 * and reset in finally. shownText is the one helper: it marks a text output as shown, then reads
 * its console document and coloured highlighters.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 6: a notebook's stored outputs open in the notebook editor as the components of plugin.xml's output factories; a text output is saved. */
class NotebookOutputsTest {
  @Test
  fun `each stored output gets the component of its factory, ANSI text keeps its colours and saves as text`() {
    // A fresh directory per run; the saved text file is written into it too.
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("outputs.ipynb")
    // Kept as a backslash followed by u001b, so the JSON text holds a unicode escape that the JSON
    // parser turns into the ESC control character; ESC[31m starts a red foreground and ESC[0m
    // resets it.
    val esc = "\\u001b"
    // Cell 0 is markdown with no outputs; cell 1 stores, in order, stream, error, PNG, SVG, HTML
    // and LaTeX outputs, which the index-based checks below depend on.
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Outputs"]},
        {"cell_type": "code", "execution_count": 1, "id": "c", "metadata": {}, "source": ["show()"], "outputs": [
          {"output_type": "stream", "name": "stdout", "text": ["plain $esc[31mred$esc[0m done\n"]},
          {"output_type": "error", "ename": "ValueError", "evalue": "bad", "traceback": ["$esc[0;31mValueError$esc[0m: bad"]},
          {"output_type": "display_data", "metadata": {}, "data": {"image/png": "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", "text/plain": ["<Figure>"]}},
          {"output_type": "display_data", "metadata": {}, "data": {"image/svg+xml": ["<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'/>"]}},
          {"output_type": "display_data", "metadata": {}, "data": {"text/html": ["<b>bold</b>"], "text/plain": ["bold"]}},
          {"output_type": "display_data", "metadata": {}, "data": {"text/latex": ["${'$'}x^2${'$'}"], "text/plain": ["x^2"]}}
        ]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl
      // The indices follow the notebook's cells: 0 is the markdown cell, 1 the code cell; `!!`
      // fails if the editor has no inlay manager.
      val cells = NotebookCellInlayManager.get(editor)!!.cells
      // A markdown cell gets no output entries at all.
      assertEquals(emptyList<Any>(), cells[0].outputs.outputs)
      // `!!` requires each output to have built its component.
      val components = cells[1].outputs.outputs.map { it.component!!.component }
      // The PNG output also carries text/plain, yet it must get the image wrapper, not a text
      // component.
      assertEquals(listOf("TextOutputComponent", "ErrorTextOutputComponent", "ImageComponentWrapper", "JupyterWebOutputPanel",
                          "JupyterWebOutputPanel", "JupyterWebOutputPanel"),
                   components.map { it.javaClass.simpleName })
      // SVG, HTML and LaTeX go to the web output page, each with its own data.
      val webData = cells[1].outputs.outputs.drop(3).map { ((it.dataKey.get() as JupyterBrowserOutputDataKey).info as JupyterWebOutputInfo.Output).output }
      // single() demands that exactly one of the three MIME types is present: the HTML output's
      // data holds text/html and text/plain, and only text/html matches.
      assertEquals(listOf("image/svg+xml", "text/html", "text/latex"), webData.map { data -> listOf("image/svg+xml", "text/html", "text/latex").single { it in data } })

      // shownText marks the output as shown before reading its console.
      val (text, highlights) = shownText(components[0])
      // The shown text has neither the escape codes nor the trailing newline of the stored stream
      // text.
      assertEquals("plain red done", text)
      // Only the red run is coloured; plain and reset text yields no highlighter with a
      // foreground, and single() fails otherwise.
      val red = highlights.single()
      // The range comes from `until`, so last is end minus one: "plain " is 6 characters, giving
      // 6..8 and substring(6, 9) = "red".
      assertEquals("red", text.substring(red.first, red.last + 1))
      // The traceback's escape codes are removed in the same way.
      val error = shownText(components[1]).first
      assertEquals("ValueError: bad", error)

      // "Save output as" on the stream output's console saves its text.
      val saved = dir.resolve("saved.txt")
      // The saver returns the target file only for the suggested name "output.txt"; any other name
      // gets null.
      FileChooserFactory.setHeadlessSaver { name -> saved.toFile().takeIf { name == "output.txt" } }
      try {
        // The context component is the stream output's console editor, which puts the stream
        // output's console in the action's context.
        val context = SimpleDataContext.builder()
          .add(CommonDataKeys.PROJECT, project)
          .add(CommonDataKeys.EDITOR, editor)
          .add(PlatformCoreDataKeys.CONTEXT_COMPONENT, (components[0] as TextOutputComponentBase<*>).console!!.editor!!.component)
          .build()
        val action = ActionManager.getInstance().getAction("JupyterSaveTextOutputAsAction")
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        // update runs before actionPerformed, and the action must report itself enabled in this
        // context.
        action.update(event)
        assertTrue(event.presentation.isEnabled)
        action.actionPerformed(event)
      }
      finally {
        // Reset in finally so the headless saver does not outlive this test, even when an
        // assertion fails.
        FileChooserFactory.setHeadlessSaver(null)
      }
      // The file holds the shown text, free of escape codes.
      assertEquals("plain red done", Files.readString(saved))
    }
  }

  /** Shows a text output as the editor does when it scrolls into view; its console's text and the ranges that have a foreground colour. */
  private fun shownText(component: JComponent): Pair<String, List<IntRange>> {
    (component as NotebookOutputInlayShowable).shown = true
    // `!!` fails if the console or its editor has not been created, even after shown was set.
    val consoleEditor = (component as TextOutputComponentBase<*>).console!!.editor!!
    // Only highlighters with a foreground colour count as coloured text.
    val coloured = consoleEditor.markupModel.allHighlighters.filter { it.textAttributes?.foregroundColor != null }
    // Every coloured range must be reddish: red above 128 and green below 64.
    assertTrue(coloured.all { it.textAttributes!!.foregroundColor.red > 128 && it.textAttributes!!.foregroundColor.green < 64 })
    // Each highlighter becomes a half-open range, startOffset until endOffset.
    return consoleEditor.document.text to coloured.map { it.startOffset until it.endOffset }
  }
}
