// Stand-in for the host's listener of cell drops in a notebook editor, on the application bus under a topic of that editor.
package com.intellij.notebooks.visualization.ui.cellsDnD

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic

interface CellDropNotifier {
  fun cellDropped(event: CellDropEvent)

  companion object {
    private val TOPIC_KEY = Key.create<Topic<CellDropNotifier>>("CellDropNotifier.topic")

    /** The editor's own topic, made on first use. */
    fun getTopicForEditor(editor: Editor): Topic<CellDropNotifier> =
      editor.getUserData(TOPIC_KEY) ?: Topic.create("Cell drops of $editor", CellDropNotifier::class.java).also { editor.putUserData(TOPIC_KEY, it) }
  }
}
