/*
 * Saved state of a Jupyter editor that wraps the text editor state with collapsed section indices
 * and per-cell output settings.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel

class JupyterEditorState(
  val textEditorState: FileEditorState,
  val collapsedSections: List<Int>,
  val cellStates: List<CellState>,
) : FileEditorState {

  override fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean {
    // Only the wrapped text state decides merging; collapsed sections and cell states are not
    // compared.
    return textEditorState.canBeMergedWith(otherState, level)
  }

  class OutputsState(val scrollingEnabled: Boolean = true)

  class CellState(val outputs: OutputsState?)
}
