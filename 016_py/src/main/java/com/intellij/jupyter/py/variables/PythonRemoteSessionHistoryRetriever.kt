/*
 * Restores execution counts and outputs for notebook cells that ran in a remote IPython session
 * but are not yet recorded in the notebook. retrieveHistory sends two Python snippets to the
 * kernel. The first prints each history entry's number with the SHA-256 of its stripped input. The
 * second prints a JSON map of Out values above the highest execution count the notebook already
 * holds. Cells are matched to history entries by hashing their trimmed text the same way. Each
 * matched cell gets a STOPPED_OK status carrying the history number and, when an output exists, an
 * update run on the EDT.
 */
package com.intellij.jupyter.py.variables

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetriever
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.editor.utils.jupyterCell
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.executionInfoUpdated
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.bytesToHex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PythonRemoteSessionHistoryRetriever(
  private val editor: EditorImpl
) : JupyterRemoteSessionHistoryRetriever {

  private val inlayManager = NotebookCellInlayManager.get(editor)
  /**
   * Throws at construction if the editor has no notebook file.
   */
  private val virtualFile = editor.notebookFileOrNull!!

  /**
   * num is the IPython history number; hash is the hex SHA-256 of that entry's stripped input.
   */
  private data class HistoryEntry(val num: Int, val hash: String)

  override suspend fun retrieveHistory() {
    /**
     * Without a project, or if either kernel call fails, nothing is changed.
     */
    val project = editor.project ?: return
    val executor = JupyterExecutionManager.getInstance(project, virtualFile)

    val history = executor
      .submitCodeAndWaitOutputText(
        getHistoryCommand(),
        JupyterTaskPriority.HIGH
      ).getOrNull() ?: return
    val lines = parseHistory(history)

    val cells = virtualFile.notebook.computeCells()
    /**
     * Falls back to 0 when no cell has a count, so every history entry is considered; counts 3, 5
     * and null give 5.
     */
    val maxExecCount = cells.mapNotNull { it.executionCount }.maxOrNull() ?: 0

    // Cells are matched to history entries by the SHA-256 of their trimmed text
    val intervalMap = editor.getAllIntervalPointers().associateBy { pointer ->
      val content = pointer.get()?.getContentText(editor) ?: ""
      // associateBy keeps the last pointer per hash, so cells with identical text all resolve to
      // one cell; a dead pointer hashes as empty text.
      sha256Hex(content)
    }

    val output = executor
      .submitCodeAndWaitOutputText(
        getOutputCommand(maxExecCount),
        JupyterTaskPriority.HIGH
      ).getOrNull() ?: return

    /**
     * Unparseable output becomes an empty map, so statuses are still set but no outputs are
     * applied.
     */
    val outputMap = parseOutputs(output) ?: emptyMap()

    lines.forEach { line ->
      if (line.num > maxExecCount) {
        val pointer = intervalMap[line.hash] ?: return@forEach
        // If several entries share a hash, they are applied in history order, so the cell ends
        // with the last one's number.
        processMatchesCell(line.num, pointer, outputMap[line.num]) {
          virtualFile.notebook.outputUpdated(pointer)
          virtualFile.notebook.executionInfoUpdated(pointer)
        }
      }
    }
  }

  private suspend fun processMatchesCell(matchIndex: Int, pointer: NotebookIntervalPointer, matchOutput: String?, outputUpdater: () -> Unit) {
    // Returns silently when there is no inlay manager, no editor cell or no Jupyter cell.
    val intervalCell = inlayManager?.getCell(pointer) ?: return
    val jupyterCell = intervalCell.jupyterCell ?: return

    intervalCell.executionStatus.set(
      EditorCell.ExecutionStatus(
        ProgressStatus.STOPPED_OK,
        matchIndex,
        jupyterCell.executionStartTime,
        jupyterCell.executionEndTime
      )
    )

    // Output work runs on the EDT only when Out held a value for this history number.
    if (matchOutput != null) withContext(
      Dispatchers.EDT,
      PythonRemoteSessionHistoryRetrieverProcessMatchesCellClosure2(jupyterCell, matchOutput, outputUpdater)
    )
  }

  private fun parseHistory(rawString: String): List<HistoryEntry> {
    return rawString.lines().mapNotNull { line ->
      val parts = line.trim().split("\t")
      // Drops lines without exactly one tab or with a non-integer number, such as a trailing blank
      // line.
      if (parts.size != 2) return@mapNotNull null
      val num = parts[0].toIntOrNull() ?: return@mapNotNull null
      HistoryEntry(num, parts[1])
    }
  }

  private fun parseOutputs(jsonRaw: String): Map<Int, String>? = try {
    val tree = ObjectMapper().readTree(jsonRaw)
    // Non-object JSON yields null; keys that are not integers are skipped, and each value keeps
    // the repr text the kernel printed.
    if (!tree.isObject) null else {
      val result = mutableMapOf<Int, String>()
      (tree as ObjectNode).properties().forEach {
        val key = it.key.toIntOrNull() ?: return@forEach
        result[key] = it.value.asText()
      }
      result
    }
  }
  catch (e: Exception) {
    null
  }

  private fun sha256Hex(input: String): String {
    // Trimming matches the strip() applied before hashing in the kernel snippet.
    val bytes = input.trim().toByteArray(Charsets.UTF_8)
    return DigestUtil.sha256().digest(bytes).bytesToHex()
  }

  /**
   * Skips empty inputs and deletes its helper afterwards so the name does not remain in the user
   * namespace.
   */
  private fun getHistoryCommand() = """
    import hashlib
    from IPython.core.history import HistoryAccessor

    def _print_history_hashes():
        def get_hash(s):
            return hashlib.sha256(s.strip().encode()).hexdigest()

        hist = HistoryAccessor()
        session_id = get_ipython().history_manager.session_number

        for _, num, input_text in hist.get_range(session=session_id):
            code = input_text.strip()
            if code:
                print(f"{num}\t{get_hash(code)}")

    _print_history_hashes()
    del _print_history_hashes
    """.trimIndent()

  /**
   * Only Out keys strictly greater than minExecCount are serialized, using repr of each value.
   */
  private fun getOutputCommand(minExecCount: Int) = """
      import json
      from IPython import get_ipython
  
      def _print_serialized_outputs(min_num):
          ip = get_ipython()
          out = getattr(ip, 'user_ns', {}).get('Out', {})
          result = {str(k): repr(v) for k, v in out.items() if isinstance(k, int) and k > min_num}
          print(json.dumps(result))
  
      _print_serialized_outputs($minExecCount)
      del _print_serialized_outputs
  """.trimIndent()

}
