// Stand-in for the host's gutter painter of a cell frame's corner; the stand-in holds only where the corner sits.
package com.intellij.notebooks.ui.visualization.markerRenderers

class NotebookMarkdownCellCornerGutterLineMarkerRenderer private constructor() {
  enum class Position { TOP, BOTTOM }
}
