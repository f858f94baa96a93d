/*
 * Checks that an .ipynb that is empty, or whose cells list is empty, opens as a document that can
 * be typed into. It must be saved as nbformat 4 with exactly one code cell holding the typed text.
 * Each of the two texts runs as its own case in its own JUnit temporary folder.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jackson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.junit.jupiter.api.io.TempDir

/**
 * Job 11: an empty .ipynb, or one without cells, loads through the fileTextConverter plugin.xml registers as a notebook of one
 * code cell, saved as nbformat 4.
 */
class JupyterFileTextConverterTest {
  @ParameterizedTest
  @ValueSource(strings = ["", """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}"""])
  fun `an empty ipynb opens as one code cell and is saved as nbformat 4`(text: String, @TempDir dir: Path) {
    val path = Files.writeString(dir.resolve("new.ipynb"), text)
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      val document = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor.document
      // The text is appended at the end of the document, so it lands in the one cell the empty
      // notebook opens with.
      ApplicationManager.getApplication().runWriteAction { document.insertString(document.textLength, "x = 1") }
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    val saved = jackson.readTree(Files.readString(path))
    // The saved JSON is the failure message, so a failure shows what was written.
    assertEquals(4, saved["nbformat"].asInt(), saved.toString())
    assertEquals(listOf("code"), saved["cells"].map { it["cell_type"].asText() })
    // The source may be saved as an array of lines or as one string. trim drops any line break
    // around the typed text.
    assertEquals("x = 1", saved["cells"][0]["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }.trim())
  }
}
