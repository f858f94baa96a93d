/*
 * Pairs the editor gutter data key with EditorGutterSerializer, so a gutter in a data context is
 * carried as its editor's id.
 */
package com.intellij.jupyter.split.common

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.EditorGutter
import kotlinx.serialization.KSerializer

internal class EditorGutterDataContextSerializer : CustomDataContextSerializer<EditorGutter> {
  override val key: DataKey<EditorGutter> = EditorGutter.KEY
  override val serializer: KSerializer<EditorGutter> = EditorGutterSerializer
}
