/*
 * Holds the extension point name that the provider's language extension uses.
 */
@file:JvmName("NotebookCellExecutionCountProviderKt")

package com.intellij.jupyter.core.editor

internal const val ID: String = "com.intellij.jupyter.core.editor.notebookCellExecutionCountProvider"
