/*
 * Shows a merged text output in a console editor and, on each update, rewrites only the tail that
 * changed. setContent flattens all text outputs into one list of lines tagged with their stream
 * type. It compares that list with the oldStrings saved by the previous call, deletes the document
 * from the first differing line and prints the rest. Because of this, oldStrings must keep
 * matching what the document holds, one stored string per document line.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.util.oldStrings
import com.intellij.jupyter.core.jupyter.editor.outputs.util.printLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorScrollingPositionKeeper
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.EmptySoftWrapPainter

internal class JupyterMergedTextOutputConsoleView(notebookEditor: EditorImpl, parentComponent: MergedTextOutputComponent)
  : JupyterOutputConsoleView<JupyterMergedTextOutputDataKey>(notebookEditor, parentComponent) {

  /**
   * An empty soft-wrap painter hides the wrap markers on long wrapped lines.
   */
  init {
    (editor as? EditorImpl)?.softWrapModel?.setSoftWrapPainter(EmptySoftWrapPainter.INSTANCE)
  }

  override fun doCreateConsoleEditor(): EditorEx = super.doCreateConsoleEditor() as EditorImpl

  override fun setContent(outputDataKey: JupyterMergedTextOutputDataKey) {
    val oldStrings = this.oldStrings
    val newLines: MutableList<Pair<String, JupyterTextOutputDataKey.OutputType>> = mutableListOf()

    for (output in outputDataKey.textOutputs) {
      // When one output ends without a newline, one is appended to its last line so the next
      // output starts on a fresh line rather than running on.
      if (newLines.isNotEmpty()) {
        val lastString = newLines.last()
        if (!lastString.first.endsWith("\n")) {
          newLines[newLines.size - 1] = Pair(lastString.first + "\n", lastString.second)
        }
      }
      newLines.addAll(output.strings.map { Pair(it, output.streamType) })
    }

    val newStrings = newLines.map { it.first }

    // keep the unchanged leading lines and reprint only from the first difference on
    var firstChangedLine = 0
    // Stops at the first differing index. For example, old [a\n, b\n, c] and new [a\n, b\n, d\n]
    // give 2, so one old line is removed and only d\n is printed. If old is a prefix of new,
    // nothing is deleted and the rest is appended.
    while (firstChangedLine < newLines.size && firstChangedLine < oldStrings.size &&
           newStrings[firstChangedLine] == oldStrings[firstChangedLine]) {
      firstChangedLine++
    }
    val removeOldLinesCount = oldStrings.size - firstChangedLine

    val editor = editor

    EditorScrollingPositionKeeper.perform(editor, true) {
      if (editor != null && removeOldLinesCount != 0) {
        // Pending printed text is flushed first, so the document's line offsets match oldStrings
        // before the delete.
        ApplicationManager.getApplication().runWriteIntentReadAction { flushDeferredText() }
        val document: Document = editor.document
        document.deleteString(document.getLineStartOffset(firstChangedLine), document.getTextLength())
      }
      for (i in firstChangedLine..<newLines.size) {
        printLine(newLines[i].first, JupyterTextOutputDataKey.OutputType.getProcessOutputType(newLines[i].second))
      }
      ApplicationManager.getApplication().runWriteIntentReadAction { flushDeferredText() }
    }
    this.oldStrings = newStrings
  }
}
