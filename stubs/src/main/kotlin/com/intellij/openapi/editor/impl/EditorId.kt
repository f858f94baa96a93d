// Stand-in for the host's serializable id of an editor, used to name an editor across processes.
package com.intellij.openapi.editor.impl

import kotlinx.serialization.Serializable

@Serializable
data class EditorId(val id: String) {
  fun serializeToString(): String = id

  companion object {
    fun deserializeFromString(value: String): EditorId = EditorId(value)
  }
}

private val EDITOR_ID_KEY = com.intellij.openapi.util.Key.create<EditorId>("EditorId")

/** The editor's id, made on first use. */
fun com.intellij.openapi.editor.Editor.editorId(): EditorId =
  getUserData(EDITOR_ID_KEY) ?: EditorId(java.util.UUID.randomUUID().toString()).also { putUserData(EDITOR_ID_KEY, it) }

/** The open editor with this id, or null. */
fun EditorId.findEditorOrNull(): com.intellij.openapi.editor.Editor? =
  com.intellij.openapi.editor.EditorFactory.getInstance().allEditors.firstOrNull { it.getUserData(EDITOR_ID_KEY) == this }

/** The open editor with this id; fails when no open editor has it. */
fun EditorId.findEditor(): com.intellij.openapi.editor.Editor = findEditorOrNull() ?: error("No open editor with id $id")
