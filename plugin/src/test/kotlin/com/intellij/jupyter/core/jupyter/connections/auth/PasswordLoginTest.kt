package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.nio.file.Files
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 5: a configured notebook server that asks for a password (no token in the settings); the notebook auth handler asks
 * its login interaction, whose dialog the user (the headless answer) fills in, and logs in with the answer; the session
 * listener's upload of the variables view's helpers, through the server's contents, goes through that login too.
 */
class PasswordLoginTest {
  /**
   * JUnit makes a new instance per test, so each test has its own server and its own record of
   * answers. The server starts in runCell and stops in stop.
   */
  private val server = LocalNotebookServer("pw", password = "secret")
  private val asked = mutableListOf<String>()

  @AfterEach
  fun stop() {
    DialogWrapper.setHeadlessAnswer(null)
    server.stop()
  }

  /** The user answers each login dialog with the next of [answers], the last one from then on. */
  private fun answering(vararg answers: String) = DialogWrapper.setHeadlessAnswer { panel ->
    passwordField(panel)!!.text = answers[minOf(asked.size, answers.size - 1)].also { asked += it }
    // Returned as the headless dialog's result.
    true
  }

  /**
   * Returns the first password field, depth-first, or null if the dialog has none.
   */
  private fun passwordField(c: Container): JPasswordField? =
    c.components.firstNotNullOfOrNull { it as? JPasswordField ?: (it as? Container)?.let(::passwordField) }

  @Test
  fun `a cell runs after the password login, a wrong password is asked again`() {
    // The first answer is refused and the second accepted, so asked ends as exactly these two.
    answering("wrong", "secret")
    val (result, cell) = runCell("print(6 * 7)")
    assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, result)
    assertEquals("42\n", cell["outputs"][0]["text"].joinToString("") { it.asText() })
    assertEquals(listOf("wrong", "secret"), asked)
    // the remote files' requests go through the same login: the helpers are uploaded to the server and unpacked there
    server.awaitHelpersUnpacked()
  }

  @Test
  fun `a password refused each time is asked again, then the run fails`() {
    // The only answer is refused every time.
    answering("wrong")
    val (result, cell) = runCell("print(6 * 7)")
    assertTrue(result !is JupyterTaskExecutorResult.FinishedSuccessfully, result.toString())
    // the handler tries three times: the remembered answer, then what the dialog asks
    assertTrue(asked.size >= 2, asked.toString())
    // A run that never logged in writes no outputs.
    assertEquals(0, cell["outputs"].size())
  }

  private fun runCell(source: String): Pair<JupyterTaskExecutorResult, com.fasterxml.jackson.databind.JsonNode> {
    server.start()
    val path = Files.createTempFile(server.dir, "login", ".ipynb")
    Files.writeString(path, """{"cells": [{"cell_type": "code", "execution_count": null, "id": "c0", "metadata": {}, "outputs": [],
      "source": ${jackson.writeValueAsString(source)}}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(server.dir)
    server.configureFor(file)
    lateinit var editor: com.intellij.openapi.editor.Editor
    SwingUtilities.invokeAndWait { editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor }
    val result = runBlocking {
      withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(getAllIntervalPointers(editor)).awaitAll().single() }
    }
    SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    return result to jackson.readTree(Files.readString(path))["cells"][0]
  }
}
