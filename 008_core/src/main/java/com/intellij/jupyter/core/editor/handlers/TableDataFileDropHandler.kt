/*
 * A contract for extensions that turn a dropped table data file into notebook code. A handler
 * reports whether it suits a notebook and extension, then generates code strings for the file.
 * Implementations are found through the extension point below.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.Nls
import java.io.File

interface TableDataFileDropHandler {

    val commandName: @Nls String

    fun isApplicable(
        notebookFile: BackedNotebookVirtualFile,
        fileExtension: String
    ): Boolean

    fun generateCellsCode(
        editor: Editor,
        tableDataFile: File,
        fileIndex: Int = 0,
        dataframeName: String? = null
    ): List<String>

    companion object {
        // Handlers are registered under this extension point id.
        val EP: ExtensionPointName<TableDataFileDropHandler> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.csvDropHandler")
    }
}
