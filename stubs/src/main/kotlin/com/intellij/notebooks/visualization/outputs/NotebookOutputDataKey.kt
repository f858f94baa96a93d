// Stand-in for the host's key of one notebook output: what an output component shows.
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

interface NotebookOutputDataKey {
  val contentForDiffing: String

  val statisticKey: NotebookOutputKeyType
}
