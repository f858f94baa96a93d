/*
 * Holds the state that JupyterDSFileEditorProvider reads and writes: the wrapped text editor
 * state, collapsed section ordinals, per-cell output layout and an optional scroll position.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.ui.NotebookPositionKeeper.Position
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import java.awt.Dimension

class JupyterEditorState(
  val textEditorState: FileEditorState,
  val collapsedSections: List<Int>,
  val cellStates: List<CellState>,
  val position: Position?
) : FileEditorState {
  /**
   * Only the text editor state decides merging, so the notebook-specific fields never affect it.
   */
  override fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean =
    textEditorState.canBeMergedWith(otherState, level)

  class CellState(
    val outputs: OutputsState?
  )

  /**
   * The true default for scrollingEnabled matches the fallback the provider uses when reading and
   * writing.
   */
  class OutputsState(
    val scrollingEnabled: Boolean = true,
    val items: List<OutputState>
  )

  /**
   * A null size means the output has no remembered dimensions, and none are written back.
   */
  class OutputState(
    val size: Dimension? = null,
    val resized: Boolean = false,
    val collapsed: Boolean,
    val maximized: Boolean
  )
}
