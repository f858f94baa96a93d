// The stand-in host's example: starts the application with the plug-ins on the class path (their
// META-INF/plugin.xml), opens the notebook named on the command line as the host would, through the
// file type that plugin.xml registers and the plug-in's notebook reader, and prints what it holds.
package com.intellij.idea

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookException
import com.intellij.jupyter.core.readValueWrappingError
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.system.exitProcess

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    val path = args.firstOrNull() ?: run { System.err.println("usage: Main <notebook.ipynb>"); exitProcess(2) }
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().findFileByPath(path) ?: run { System.err.println("No file $path"); exitProcess(1) }
    if (file.fileType != JupyterFileType) {
      System.err.println("${file.name} is not a Jupyter notebook (file type ${file.fileType.name})")
      exitProcess(1)
    }
    val text = String(file.contentsToByteArray(), Charsets.UTF_8)
    val notebook = try {
      val json = jackson.readValueWrappingError<ObjectNode>(text) { "Can't read notebook json from ${file.path}" }
      JupyterNotebookBase(json, JupyterNotebookSchemaFactory.createSchema(json)).also {
        JupyterNotebookConverter.convertAfterLoading(it)
        it.checkNotebook()
      }
    }
    catch (e: RuntimeException) {
      System.err.println("Can't open ${file.name}: ${e.message}")
      exitProcess(1)
    }
    println("${file.name}: nbformat ${notebook.version}, ${notebook.cellsCount()} cells, language ${notebook.language.id.ifEmpty { "unknown" }}")
    for ((index, cell) in notebook.computeCells().withIndex()) {
      println("[$index] ${cell.cellType}${cell.executionCount?.let { " ($it)" } ?: ""}${cell.id?.let { " id=$it" } ?: ""}")
      cell.source.lines().forEach { println("    | $it") }
      cell.attachments?.let { println("    attachments: ${it}") }
      for (output in cell.outputs?.outputs.orEmpty()) {
        val text = (output as? JupyterStreamOutput)?.let { "${it.name}: ${it.textForCopy}" } ?: output.textForCopy ?: ""
        println("    -> ${output.outputType}: ${text.trimEnd()}")
      }
    }
  }
}
