/*
 * Data key that passes a section's ordinal range between both actions.
 */
@file:JvmName("RunMarkdownSectionEditorActionKt")

package com.intellij.jupyter.core.editor.markdown

import com.intellij.openapi.actionSystem.DataKey

val CELL_INTERVAL_DATA_KEY: DataKey<CellInterval> = DataKey.create("CELL_INTERVAL_DATA_KEY")
