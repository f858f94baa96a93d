/*
 * Collects notebook output data keys, per cell interval of the editor's NotebookCellLines, from
 * the registered NotebookOutputDataKeyExtractor extensions. Both public methods use the same
 * per-interval lookup: one flattens the keys of every interval into a single list, and the other
 * keeps the code-cell intervals for which the lookup found keys.
 */
package com.intellij.jupyter.diff.outputs

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

internal object DataExtractor {
  fun getOutputDataKeys(editor: Editor): List<NotebookOutputDataKey> {
    return NotebookCellLines.get(editor).intervals.mapNotNull {
      getOutputDataKeysForInterval(editor, it)
    }.flatten()
  }

  fun getOutputIntervals(editor: Editor): List<NotebookCellLines.Interval> {
    return NotebookCellLines.get(editor).intervals.filter {
      getOutputDataKeysForInterval(editor, it) != null && it.type == CellType.CODE
    }
  }

  private fun getOutputDataKeysForInterval(
    editor: Editor,
    interval: NotebookCellLines.Interval,
  ): List<NotebookOutputDataKey>? {
    // The sequence is lazy, so extractors after the first non-null result are never asked. If that
    // first result is empty, the interval counts as having no keys even if a later extractor might
    // return some. For an editor that is not an EditorImpl, every extractor maps to null, so the
    // result is null.
    return NotebookOutputDataKeyExtractor.EP_NAME.extensionList.asSequence().mapNotNull { extractor ->
      if (editor is EditorImpl) {
        extractor.extract(editor, interval)
      }
      else {
        null
      }
    }.firstOrNull()?.takeIf { it.isNotEmpty() }
  }
}
