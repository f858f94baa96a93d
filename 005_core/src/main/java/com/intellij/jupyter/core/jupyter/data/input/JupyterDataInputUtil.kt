/*
 * Generates notebook cell code for data files, checks identifiers against a language's naming
 * rules, and records changes to a cell's data-input metadata as one undoable step. generateCells
 * groups regular files by lowercased extension and asks the drop handler for each extension to
 * produce code, and generateCell joins that output for a single file. setDataInfoUndoable reads
 * both metadata fields before and after a caller's action and hands the two snapshots to the
 * project's undo manager.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.Language
import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import java.nio.file.Files
import java.util.Locale
import kotlin.io.path.extension

internal object JupyterDataInputUtil {
    fun generateCell(
        notebookFile: BackedNotebookVirtualFile,
        project: Project,
        fileData: JupyterDataInputPathWithVariableName,
        generationContext: DataInputCodeGenerationContext
    ): String {
        return generateCells(notebookFile, project, listOf(fileData), generationContext).joinToString("\n")
    }

    fun generateCells(
        notebookFile: BackedNotebookVirtualFile,
        project: Project,
        fileListData: List<JupyterDataInputPathWithVariableName>,
        generationContext: DataInputCodeGenerationContext
    ): List<String> {
        // Directories and missing paths are dropped, lowercasing lets "CSV" and "csv" share one
        // handler, and groups keep the order in which each extension first appears.
        val extensionByFile = fileListData
            .asSequence()
            .filter { Files.isRegularFile(it.path) }
            .groupBy { it.path.extension.lowercase(Locale.ROOT) }

        val notebook = notebookFile.notebook
        return buildList {
            extensionByFile.forEach { (ext, files) ->
                val handler = TableDataFileDropHandler.findApplicable(notebook, ext) ?: return@forEach
                // The index passed on counts within this extension's group, not within the whole
                // input list.
                files.forEachIndexed { i, (file, name) ->
                    add(
                      handler.generateCellCode(
                          TableDataFileDropHandlerContext(
                              notebookFile,
                              ext,
                              project,
                              file.toFile(),
                              generationContext,
                              i,
                              name
                          )
                      )
                    )
                }
            }
        }
    }

    fun isValidIdentifier(value: String, project: Project?, language: Language): Boolean {
        val validator = LanguageNamesValidation.forLanguage(language)
        return validator.isIdentifier(value, project)
    }

    fun setDataInfoUndoable(cell: JupyterCell, project: Project, document: Document, action: () -> Unit) {
        // The caller must already hold write-intent read access, and this assertion checks it.
        ThreadingAssertions.assertWriteIntentReadAccess()
        val prevDataInputMetadata = cell.dataInputMetadata
        val prevDataInputTableMetadata = cell.dataInputTableMetadata

        // The action is expected to change the metadata, and undo or redo restore only the values
        // read before and after this call.
        action()

        val newDataInputMetadata = cell.dataInputMetadata
        val newDataInputTableMetadata = cell.dataInputTableMetadata

        UndoManager.getInstance(project).undoableActionPerformed(object : UndoableAction {
            override fun undo() {
                cell.dataInputMetadata = prevDataInputMetadata
                cell.dataInputTableMetadata = prevDataInputTableMetadata
            }

            override fun redo() {
                cell.dataInputMetadata = newDataInputMetadata
                cell.dataInputTableMetadata = newDataInputTableMetadata
            }

            // Binding to the document puts this step on that document's undo stack, and a false
            // isGlobal keeps it out of other documents' history.
            override fun getAffectedDocuments(): Array<DocumentReference> {
                return arrayOf(DocumentReferenceManager.getInstance().create(document))
            }

            override fun isGlobal(): Boolean {
                return false
            }
        })
    }
}
