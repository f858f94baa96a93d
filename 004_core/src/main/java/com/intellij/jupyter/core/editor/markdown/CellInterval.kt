/*
 * Serializable pair of integer bounds, start and end, compared by value.
 */
package com.intellij.jupyter.core.editor.markdown

import kotlinx.serialization.Serializable

@Serializable
data class CellInterval(val start: Int, val end: Int)
