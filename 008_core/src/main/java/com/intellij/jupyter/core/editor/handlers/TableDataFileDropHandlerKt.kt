/*
 * An editor-based lookup that gets the notebook shown in the editor and delegates to the
 * notebook-based findApplicable.
 */
@file:JvmName("TableDataFileDropHandlerKt")

package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.openapi.editor.Editor

fun TableDataFileDropHandler.Companion.findApplicable(editor: Editor, fileExtension: String): TableDataFileDropHandler? {
    // An editor that shows no notebook gets no handler.
    val notebookFile = editor.notebookFileOrNull ?: return null

    return findApplicable(notebookFile.notebook, fileExtension)
}
