/*
 * Parses notebook JSON strings and checks what the notebook model makes of them. read parses with
 * Jackson into an ObjectNode, wrapping parse failures with a fixed message. It then builds a
 * JupyterNotebookBase with a schema made from that JSON and runs checkNotebook before returning.
 * The tests read cells, outputs, attachments and the kernel spec and compare a written copy with
 * the input. They also read a stream text stored as one string and check the two kinds of error
 * for bad input.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.readValueWrappingError
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.StringWriter

class NotebookFormatTest {
  /**
   * Holds one cell of each type; code and markdown sources are line lists, while the raw cell's
   * source is a plain string.
   */
  private val text = """
    {
     "cells": [
      {"cell_type": "code", "execution_count": 3, "id": "c1", "metadata": {"tags": ["setup"]},
       "outputs": [
        {"name": "stdout", "output_type": "stream", "text": ["hello\n", "world\n"]},
        {"data": {"text/plain": ["42"]}, "execution_count": 3, "metadata": {}, "output_type": "execute_result"}
       ],
       "source": ["print('hello')\n", "print('world')\n", "42"]},
      {"attachments": {"dot.png": {"image/png": "iVBORw0KGgo="}}, "cell_type": "markdown", "id": "m1", "metadata": {},
       "source": ["# Title\n", "![dot](attachment:dot.png)"]},
      {"cell_type": "raw", "id": "r1", "metadata": {"format": "text/plain"}, "source": "raw text"}
     ],
     "metadata": {"kernelspec": {"display_name": "Python 3", "language": "python", "name": "python3"}},
     "nbformat": 4,
     "nbformat_minor": 5
    }
  """.trimIndent()

  private fun read(text: String): JupyterNotebookBase {
    val json = jackson.readValueWrappingError<ObjectNode>(text) { "Can't read notebook json" }
    // checkNotebook runs inside read, so a notebook it rejects throws here rather than later.
    return JupyterNotebookBase(json, JupyterNotebookSchemaFactory.createSchema(json)).also { it.checkNotebook() }
  }

  @Test
  fun `reads cells, outputs and attachments and writes them back unchanged`() {
    val notebook = read(text)
    val cells = notebook.computeCells()
    assertEquals(listOf(JupyterCellType.CODE, JupyterCellType.MARKDOWN, JupyterCellType.RAW), cells.map { it.cellType })
    // Each stored line keeps its own trailing newline, so joining them adds no separator; the last
    // line has none.
    assertEquals("print('hello')\nprint('world')\n42", cells[0].source)
    assertEquals(3, cells[0].executionCount)
    val outputs = cells[0].outputs!!.outputs
    assertEquals(listOf(JupyterOutputType.STREAM, JupyterOutputType.EXECUTE_RESULT), outputs.map { it.outputType })
    // Stream text is joined from its list of lines in the same way.
    assertEquals("hello\nworld\n", (outputs[0] as JupyterStreamOutput).textForCopy)
    assertEquals("42", outputs[1].textForCopy)
    assertNotNull(cells[1].attachments!!.getAttachment("dot.png"))
    assertEquals("raw text", cells[2].source)
    assertEquals("python3", notebook.kernelSpec!!.name)

    val writer = StringWriter()
    // The notebook is written with "\n" as its line separator.
    notebook.writeJson(writer, "\n")
    // Comparing parsed trees ignores key order and whitespace, so only the content must survive
    // the round trip.
    assertEquals(jackson.readTree(text), jackson.readTree(writer.toString()))
  }

  @Test
  fun `a stream output stored as one string keeps its text`() {
    // Swaps the stream's line list for a single JSON string holding the same text.
    val notebook = read(text.replace("""["hello\n", "world\n"]""", "\"hello\\nworld\\n\""))
    assertEquals("hello\nworld\n", notebook.computeCells()[0].outputs!!.outputs[0].textForCopy)
  }

  @Test
  fun `text that is not JSON, or JSON without cells, gives the project's errors`() {
    // Truncated JSON fails in the parser and surfaces with the message given to
    // readValueWrappingError.
    val notJson = assertThrows<RuntimeExceptionWithAttachments> { read("{ \"cells\": [ oops") }
    assertEquals("Can't read notebook json", notJson.message)
    // Well-formed JSON with no cells key parses, yet read must still throw
    // JupyterNotebookException.
    assertThrows<JupyterNotebookException> { read("""{"metadata": {}, "nbformat": 4, "nbformat_minor": 5}""") }
  }
}
