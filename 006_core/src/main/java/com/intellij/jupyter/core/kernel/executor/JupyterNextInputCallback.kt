/*
 * Handles an execute reply from the kernel by looking for a "set_next_input" payload and, if one
 * has text, editing the notebook document in the background. The edit either replaces the content
 * lines of the cell tracked by the interval pointer or inserts a new cell after them.
 * onExecuteReply only parses the payload. createNewCell then reads the document and makes the
 * change inside one undoable write command.
 */
package com.intellij.jupyter.core.kernel.executor

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class JupyterNextInputCallback(val project: Project,
                               val notebookFile: BackedNotebookVirtualFile,
                               val intervalPointer: NotebookIntervalPointer
) : JupyterTaskBaseCallback() {

  override fun onExecuteReply(message: JupyterMessage) {
    // A reply with no payload, or one that is not an array, is ignored.
    val payloads = message.messageContent["payload"] as? ArrayNode ?: return
    // The kernel asks to put text into a new cell (or replace the current one) via a "set_next_input" payload
    val nextInputPayload = payloads.firstOrNull { it["source"]?.asText() == "set_next_input" } as ObjectNode? ?: return
    val text = nextInputPayload["text"]?.asText() ?: return
    // A missing "replace" flag means a new cell is inserted rather than the current one replaced.
    val replace = nextInputPayload["replace"]?.asBoolean() ?: false
    // The document edit runs in a background coroutine, so the reply handler returns before the
    // edit is made.
    launchBackground { createNewCell(text, replace) }
  }

  internal suspend fun createNewCell(text: String, replace: Boolean) {
    // If the notebook file has no document, nothing is edited.
    val document: Document = readAction { FileDocumentManager.getInstance().getDocument(notebookFile.file) } ?: return
    writeCommandAction(project, JupyterBundle.message("create.new.cell")) {
      // The pointer can be invalidated while the write command waits to run, for example if the
      // cell was deleted; then nothing changes.
      val interval = intervalPointer.get() ?: return@writeCommandAction
      // The end offset is read inside the write action, and both branches use it as their boundary.
      val lastOffset = document.getLineEndOffset(interval.lastContentLine)
      if (replace) {
        val firstOffset = document.getLineStartOffset(interval.firstContentLine)
        // The range runs from the start of the first content line to the end of the last one, so
        // the whole cell body becomes the new text.
        document.replaceString(firstOffset, lastOffset, text)
      }
      else {
        // Inserting at the end of the last content line puts a "#%%" line and the text directly
        // below the cell.
        document.insertString(lastOffset, "\n#%%\n$text")
      }
    }
  }
}
