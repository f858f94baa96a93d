// Stand-in for the host's kinds of notebook outputs, as counted by usage statistics.
package com.intellij.notebooks.visualization.outputs.statistic

enum class NotebookOutputKeyType { TEXT, ERROR, JSON, SVG, IMAGE, MARKDOWN, BROWSER, TABLE }
