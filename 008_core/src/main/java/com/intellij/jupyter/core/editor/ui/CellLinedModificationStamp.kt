/*
 * Pairs an editor with an optional timestamp, compared by value.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.openapi.editor.Editor

internal data class CellLinedModificationStamp(val editor: Editor, val timestamp: Long?)
