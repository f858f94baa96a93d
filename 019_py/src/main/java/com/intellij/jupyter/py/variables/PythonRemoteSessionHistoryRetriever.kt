/*
 * Reconciles notebook cells with a live IPython kernel's history for the current session. A Python
 * snippet prints each non-empty history input as its execution number and a SHA-256 of its
 * stripped text, and each cell's trimmed text is hashed the same way so the two can be matched.
 * History entries newer than the notebook's highest execution count mark their matching cell as
 * finished with that number. A second snippet dumps the kernel's Out entries above that count as
 * JSON of repr strings, which are appended to the matched cells as stream output on the UI thread.
 */
package com.intellij.jupyter.py.variables

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetriever
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.helper.getJupyterCell
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.bytesToHex

class PythonRemoteSessionHistoryRetriever(session: JupyterNotebookSession, private val editor: EditorImpl) : JupyterRemoteSessionHistoryRetriever {
  private data class HistoryEntry(val num: Int, val hash: String)

  private val executor = PythonJupyterVarsCommandExecutor.getInstance(session.project)
  private val inlayManager = NotebookCellInlayManager.get(editor)
  private val virtualFile = editor.notebookFile

  override fun retrieveHistory() {
    val historyResult = executor.executeCommand(getHistoryCommand(), virtualFile)
    val historyEntries = parseHistory(historyResult) ?: return
    val cells = virtualFile.notebook.computeCells()
    val executionCounts = cells.mapNotNull { it.executionCount }
    // With no executed cells the baseline is 0, so every history entry counts as newer.
    val maxExecCountInNotebook = executionCounts.maxOrNull() ?: 0
    val pointers = getAllIntervalPointers(editor)
    // cells are matched to kernel history entries by the hash of their trimmed source
    val pointersByHash = pointers.associateBy { pointer ->
      val content = pointer.get()?.getContentText(editor) ?: ""
      sha256Hex(content)
    }

    val outputResult = executor.executeCommand(getOutputCommand(maxExecCountInNotebook), virtualFile)
    // A failed or malformed output dump leaves matched cells with their status updated but no new
    // output.
    val outputByExecNum = parseOutputs(outputResult) ?: emptyMap()

    for (entry in historyEntries) {
      // Example: if the notebook's highest count is 5 and history holds 3 to 8, only 6, 7 and 8
      // are applied. Getting the same baseline passed to the output command means the output map
      // holds only these numbers too.
      if (entry.num <= maxExecCountInNotebook) continue
      val matchedPtr = pointersByHash[entry.hash] ?: continue
      val matchOutput = outputByExecNum[entry.num]

      processMatchesCell(entry.num, matchedPtr, matchOutput) {
        virtualFile.notebook.outputUpdated(matchedPtr)
      }
    }
  }

  private fun processMatchesCell(matchIndex: Int, pointer: NotebookIntervalPointer, matchOutput: String?, outputUpdater: () -> Unit) {
    // Returns silently when the editor has no inlay manager or the pointer has no cell, so no
    // status or output is applied.
    val cell = inlayManager?.getCell(pointer) ?: return
    val jupyterCell = editor.getJupyterCell(pointer) ?: return
    // Start and end times are reused from the Jupyter cell; only the status and the execution
    // number come from the kernel history.
    cell.executionStatus.set(EditorCell.ExecutionStatus(
      ProgressStatus.STOPPED_OK,
      matchIndex,
      jupyterCell.executionStartTime,
      jupyterCell.executionEndTime
    ))

    if (matchOutput != null) {
      // The output change is deferred with invokeLater, so it runs after this method has returned.
      // If the cell has no outputs yet, a V4-schema container is created and stored on it first.
      ApplicationManager.getApplication().invokeLater {
        val outputs =
          jupyterCell.outputs ?: (JupyterOutputsBase(schema = V4JupyterOutputSchema).also { jupyterCell.outputs = it })
        JupyterStreamOutput.fromText(matchOutput).copyTo(outputs, null)
        outputUpdater()
      }
    }
  }

  /**
   * Keeps only lines that split on a tab into exactly two parts with an integer first part. For
   * example, "7\tab12" gives entry 7 with hash "ab12", while "x\tab12" or a line with no tab is
   * dropped.
   */
  private fun parseHistory(rawString: String): List<HistoryEntry> = rawString.lines().mapNotNull { line ->
    val parts = line.trim().split("\t")
    if (parts.size == 2) {
      val num = parts[0].toIntOrNull()
      val hash = parts[1]
      num?.let { HistoryEntry(it, hash) }
    } else null
  }

  /**
   * Returns null when the text is not valid JSON or its root is not an object. Keys that are not
   * integers are skipped. Each value is read as text, which for the dumped JSON strings is the
   * repr of that output.
   */
  private fun parseOutputs(jsonRaw: String): Map<Int, String>? {
    return try {
      val root = ObjectMapper().readTree(jsonRaw)
      if (!root.isObject) return null
      val result = mutableMapOf<Int, String>()
      (root as ObjectNode).fields().forEach { (key, value) ->
        key.toIntOrNull()?.let {
          result[it] = value.asText()
        }
      }
      result
    } catch (e: Exception) {
      null
    }
  }

  private fun sha256Hex(input: String): String {
    // Trimming here mirrors strip() in the history snippet; without it, hashes would differ on
    // leading or trailing whitespace.
    val bytes = input.trim().toByteArray(Charsets.UTF_8)
    return bytesToHex(DigestUtil.sha256().digest(bytes))
  }

  /**
   * The helper is defined, called and then deleted, so no new name is left in the user's
   * namespace. Only the current session number's history is read.
   */
  private fun getHistoryCommand(): String =
    """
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
   * Reads Out from the user namespace, or an empty dict if absent, and keeps integer keys strictly
   * above minExecCount. The count is interpolated into the source as a plain integer.
   */
  private fun getOutputCommand(minExecCount: Int): String =
    """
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
