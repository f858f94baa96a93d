// Stand-in for the host's step that may regroup a cell's outputs before they are shown.
package com.intellij.notebooks.visualization.ui

interface EditorCellOutputsPreprocessor {
  fun processOutputs(outputs: List<EditorCellOutput>): List<EditorCellOutput>
}
