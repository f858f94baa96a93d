// Stand-in for the host's output component that is told whether its inlay is shown.
package com.intellij.notebooks.visualization.outputs

interface NotebookOutputInlayShowable {
  var shown: Boolean
}
