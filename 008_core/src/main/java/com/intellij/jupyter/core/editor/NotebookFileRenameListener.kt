/*
 * Declares the callback and application message-bus topic used to announce notebook renames.
 */
package com.intellij.jupyter.core.editor

import com.intellij.util.messages.Topic

interface NotebookFileRenameListener {
  fun fileRenamed(event: NotebookFileRenamedEvent)

  companion object {
    val NOTEBOOK_FILE_RENAMED_TOPIC = Topic.create("NOTEBOOK_FILE_RENAMED_TOPIC", NotebookFileRenameListener::class.java)

  }
}
