// Stand-in for the host's notebook editor settings: one application-wide instance.
package com.intellij.notebooks.visualization.settings

class NotebookSettings {
  /** Maximal height of an output in the editor, in lines. */
  var maxOutputHeight: Int = 30

  /** Maximal height of a text output that the user set, in lines. */
  var maxUserTextOutputHeight: Int = 30

  /** Maximal height of an output in the editor, in lines. */
  var outputMaxHeightInEditorLines: Int = 30

  companion object {
    private val instance = NotebookSettings()

    @JvmStatic fun getInstance(): NotebookSettings = instance
  }
}
