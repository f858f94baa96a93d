/*
 * Converts an editor gutter to and from a string by way of the editor that owns it: writing stores
 * that editor's id, and reading resolves the id back to an editor and returns its gutter. A gutter
 * can therefore be read back only where its editor can be found by that id.
 */
package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.EditorGutter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.findEditor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Since Gutter itself does not exist without an underlying Editor, it can be serialized simply as its id.
 * This serializer does exactly that.
 */
internal object EditorGutterSerializer : KSerializer<EditorGutter> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EditorGutter", PrimitiveKind.STRING)

  /**
   * Only gutters implementing EditorGutterComponentEx can be written; any other EditorGutter makes
   * this cast throw.
   */
  override fun serialize(encoder: Encoder, value: EditorGutter): Unit =
    encoder.encodeString((value as EditorGutterComponentEx).editor.editorId().serializeToString())

  /**
   * The editor found for the id must be an EditorEx, or the cast throws.
   */
  override fun deserialize(decoder: Decoder): EditorGutter =
    (EditorId.deserializeFromString(decoder.decodeString()).findEditor() as EditorEx).gutter
}
