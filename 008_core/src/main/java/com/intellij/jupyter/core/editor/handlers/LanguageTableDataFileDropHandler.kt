/*
 * A base handler that applies only to notebooks in one language and to a fixed set of file
 * extensions.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import org.jetbrains.annotations.Nls

abstract class LanguageTableDataFileDropHandler(
    val language: Language,
    override val commandName: @Nls String,
    private val fileExtensions: Set<String>
) : TableDataFileDropHandler {

    /**
     * The extension must match a set entry exactly, since Set.contains is case-sensitive.
     */
    override fun isApplicable(notebookFile: BackedNotebookVirtualFile, fileExtension: String): Boolean {
        return notebookFile.notebook.language == language && fileExtensions.contains(fileExtension)
    }
}
