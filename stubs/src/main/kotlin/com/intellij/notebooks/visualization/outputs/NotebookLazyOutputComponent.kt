// Stand-in for the host's NotebookLazyOutputComponent: an output component whose content may come later; ready tells whether it has come.
package com.intellij.notebooks.visualization.outputs

interface NotebookLazyOutputComponent {
  val ready: Boolean
}
