// The start's argument "split": in one process, the notebook editor's frontend takes the outputs its backend holds, as
// the remote-development split does. The frontend's outputs service subscribes to the backend outputs API (plugin.xml's
// remote API provider) and asks for the editor's outputs; the backend sends each cell's output keys, and what each code
// cell of the frontend received is printed, a table output as the table output component holds it (columns and rows).
package com.intellij.idea

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.split.frontend.RemoteOutputsUpdaterFrontService
import com.intellij.jupyter.tables.JupyterTableOutputComponent
import com.intellij.jupyter.tables.JupyterTableOutputDataKey
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.tables.DSTableDataManager
import java.awt.event.ContainerAdapter
import javax.swing.SwingUtilities

internal fun printSplit(project: Project, file: VirtualFile) {
  val editor = FileEditorManager.getInstance(project).getEditors(file).firstNotNullOf { (it as? TextEditor)?.editor as? EditorImpl }
  val cells = NotebookCellInlayManager.get(editor)!!.cells
  // The keys the editor made for its cells when it opened; the backend's answer replaces each list with the one it sent.
  val opened = onEdt { cells.map { it.outputs.dataKeys } }
  RemoteOutputsUpdaterFrontService.getInstance().onEditorCreated(editor)
  val arrived = waitFor { onEdt { cells.indices.all { cells[it].outputs.dataKeys !== opened[it] } } }
  println("split: the frontend ${if (arrived) "received the backend's outputs" else "received nothing from the backend in 10 s"}")
  if (!arrived) return
  for ((index, cell) in cells.withIndex()) {
    if (cell.type != NotebookCellLines.CellType.CODE) continue
    val keys = onEdt { cell.outputs.dataKeys }
    println("[$index] frontend cell: ${keys.size} output${if (keys.size == 1) "" else "s"}")
    for (key in keys) {
      println("    -> ${key.statisticKey}: ${describe(key)}")
      if (key is JupyterTableOutputDataKey) printTable(project, editor, key)
    }
  }
}

private fun describe(key: NotebookOutputDataKey): String = when (key) {
  is JupyterTextOutputDataKey -> (if (key.isStream) "${key.streamType.name.lowercase()}: " else "") + key.strings.joinToString("").trimEnd()
  is JupyterErrorOutputDataKey -> key.exceptionTypeAndValue
  is JupyterTableOutputDataKey -> "a table of cell [${key.cellOrdinal}]"
  else -> key.contentForDiffing.lineSequence().first().take(80)
}

/** Shows the table output in a table output component, as the notebook's output would, and prints the table it registers. */
private fun printTable(project: Project, editor: EditorImpl, key: JupyterTableOutputDataKey) {
  val tables = DSTableDataManager.getInstance(project).tables
  val before = tables.keys.toSet()
  onEdt { JupyterTableOutputComponent(editor).addData(editor, key, isDynamicTable = false, isLastComponent = true, object : ContainerAdapter() {}) }
  if (!waitFor { tables.keys.any { it !in before } }) return println("       (the table component registered no table)")
  val table = tables.entries.first { it.key !in before }.value
  println("       ${table.outputData.outputName} (${table.outputData.contentName}): ${table.columnNames.joinToString(" | ")}")
  table.rows.forEach { println("       ${it.joinToString(" | ")}") }
}

private fun <T> onEdt(value: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(value) }
  return result!!.getOrThrow()
}

private fun waitFor(condition: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < end) {
    if (condition()) return true
    Thread.sleep(50)
  }
  return false
}
