/*
 * Checks whether a notebook with an HTML output is trusted, and how that output is shown before
 * and after the trust action. notebook builds the file text, and onEditor opens it in a fresh
 * project and runs the check on the event dispatch thread. htmlOutput reads the component shown
 * for the HTML output, and trustAction updates the action and can perform it. Trust granted in one
 * editor carries over to a later notebook with the same outputs in the same run, so the first test
 * relies on its random content.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.JupyterWebOutputPanel
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.BorderLayout
import java.nio.file.Files
import java.util.UUID
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 9: a notebook whose outputs hold HTML is untrusted until the registered trust action trusts it; trust follows the outputs' content. */
class NotebookTrustTest {
  @Test
  fun `an HTML output with a script is held back until the trust action trusts the notebook`() {
    // Content of its own, so no earlier run has trusted it.
    val html = "<div>${UUID.randomUUID()}</div><script>console.log(1)</script>"
    onEditor(notebook(html)) { editor ->
      val manager = JupyterNotebookTrustManager.get(editor)!!
      assertFalse(manager.isNotebookTrusted())
      // Both the notebook's own trust manager and the editor-level check start out untrusted.
      assertFalse(JupyterTrustManager.isTrusted(editor))
      // The untrusted script output gets the placeholder above the output itself.
      val untrusted = htmlOutput(editor)
      // While untrusted, the output is not shown in the web output panel.
      assertTrue(untrusted !is JupyterWebOutputPanel)
      assertNotNull((untrusted.layout as BorderLayout).getLayoutComponent(BorderLayout.NORTH))

      // The action is enabled while the notebook is untrusted, so here it is performed.
      assertTrue(trustAction(editor, perform = true))
      assertTrue(manager.isNotebookTrusted())
      assertTrue(JupyterTrustManager.isTrusted(editor))
      // htmlOutput reads the component afresh, and it is now the web output panel.
      assertTrue(htmlOutput(editor) is JupyterWebOutputPanel)
      // Once the notebook is trusted, the action is disabled.
      assertFalse(trustAction(editor, perform = false))
    }
    // Another notebook with the same outputs is trusted by their hashes.
    onEditor(notebook(html)) { editor ->
      assertTrue(JupyterNotebookTrustManager.get(editor)!!.isNotebookTrusted())
      assertTrue(htmlOutput(editor) is JupyterWebOutputPanel)
    }
  }

  @Test
  fun `outputs without HTML or JavaScript need no trust`() {
    // Without the HTML output the cell holds only a stream output.
    onEditor(notebook(null)) { editor ->
      assertTrue(JupyterNotebookTrustManager.get(editor)!!.isNotebookTrusted())
      assertFalse(trustAction(editor, perform = false))
    }
  }

  /**
   * With html null the cell has only a stdout stream output; otherwise a display_data output with
   * HTML and plain text follows it as the second output. The HTML goes into a JSON string
   * unescaped, so it must hold no double quote or backslash.
   */
  private fun notebook(html: String?): String {
    val htmlOutput = html?.let { """, {"output_type": "display_data", "metadata": {}, "data": {"text/html": ["$it"], "text/plain": ["div"]}}""" } ?: ""
    return """
      {"cells": [
        {"cell_type": "code", "execution_count": 1, "id": "c", "metadata": {}, "source": ["show()"], "outputs": [
          {"output_type": "stream", "name": "stdout", "text": ["shown\n"]}$htmlOutput
        ]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent()
  }

  /**
   * Reads output index 1 of cell 0, the display_data output that follows the stream output; the !!
   * fails the test if that component is missing.
   */
  private fun htmlOutput(editor: EditorImpl): JComponent =
    NotebookCellInlayManager.get(editor)!!.cells[0].outputs.outputs[1].component!!.component

  /** Updates the action registered as JupyterTrustAction in the editor; performs it where it is enabled and asked to. */
  private fun trustAction(editor: EditorImpl, perform: Boolean): Boolean {
    val action = ActionManager.getInstance().getAction("JupyterTrustAction")
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, editor.project).add(CommonDataKeys.EDITOR, editor).build()
    val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
    action.update(event)
    // The action runs only when update left it enabled and perform is set; the returned state
    // comes from update, before any run.
    if (event.presentation.isEnabled && perform) action.actionPerformed(event)
    return event.presentation.isEnabled
  }

  private fun onEditor(text: String, check: (EditorImpl) -> Unit) {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("trust.ipynb")
    Files.writeString(path, text)
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // An error thrown inside invokeAndWait would reach this thread wrapped in an
    // InvocationTargetException, so it is caught there and rethrown after the call to keep the
    // original error as the test failure.
    var failure: Throwable? = null
    SwingUtilities.invokeAndWait {
      try {
        check((FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl)
      }
      catch (e: Throwable) { failure = e }
    }
    failure?.let { throw it }
  }
}
