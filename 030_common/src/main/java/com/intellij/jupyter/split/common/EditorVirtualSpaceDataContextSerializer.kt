/*
 * Pairs the editor virtual space flag with the standard Boolean serializer, so that data context
 * value is carried as a plain true or false.
 */
package com.intellij.jupyter.split.common

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

internal class EditorVirtualSpaceDataContextSerializer : CustomDataContextSerializer<Boolean> {
  override val key: DataKey<Boolean> = CommonDataKeys.EDITOR_VIRTUAL_SPACE
  override val serializer: KSerializer<Boolean> = Boolean.serializer()
}
