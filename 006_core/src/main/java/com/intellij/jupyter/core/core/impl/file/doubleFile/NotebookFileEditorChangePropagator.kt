/*
 * Keeps a notebook virtual file and its origin file in step while documents are saved, but only
 * when the two-file mode is active. Saving a notebook document flushes it if it or its origin has
 * unsaved changes. Saving an origin file's document is turned into a save of the notebook document
 * backed by that origin. Before a save-all, every cached notebook file is checked the same way.
 * writeFile first merges unsaved origin JSON edits into the notebook, then flushes the notebook
 * and copies file modification stamps onto both documents.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.pom.core.impl.PomModelImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

@Deprecated("Don't use it directly, use functions from JupyterFileExtensions.kt instead")
class NotebookFileEditorChangePropagator : FileDocumentManagerListener {
  override fun beforeAnyDocumentSaving(document: Document, explicit: Boolean) {
    if (JupyterFileRegistry.useSingleFile) return

    val fileManager = FileDocumentManager.getInstance()
    if (fileManager !is FileDocumentManagerImpl) {
      logger<NotebookFileEditorChangePropagator>().warn("Expected to get FileDocumentManagerImpl, but got $fileManager")
      return
    }
    val file = fileManager.getFile(document) ?: return

    if (!file.isValid) return

    // A notebook document is written directly; any other file with an id is treated as a possible
    // origin file.
    if (file is NotebookVirtualFile) {
      if (isFileOrOriginModified(NotebookVirtualFileSystem.notebookVirtualFileSystem, fileManager, file)) {
        writeFile(fileManager, file, document as DocumentEx)
      }
    }
    else if (file is VirtualFileWithId) {
      // Only goes on when a cached notebook exists for this id and its origin really is this file.
      val notebookVirtualFile = NotebookVirtualFileSystem.notebookVirtualFileSystem.fileCache[file.id] ?: return

      if (notebookVirtualFile.originFile != file) return

      val notebookDocument = fileManager.getDocument(notebookVirtualFile) ?: return
      fileManager.saveDocument(notebookDocument, explicit) // save the notebook document backed by this origin file
    }
  }

  override fun beforeAllDocumentsSaving() {
    if (JupyterFileRegistry.useSingleFile) return

    val fileDocumentManager = FileDocumentManager.getInstance()
    val notebookVirtualFileSystem = NotebookVirtualFileSystem.notebookVirtualFileSystem

    // Cache entries can be null, so they are dropped before the check.
    for (file in notebookVirtualFileSystem.fileCache.values.filterNotNull()) {
      if (isFileOrOriginModified(notebookVirtualFileSystem, fileDocumentManager, file)) {
        // A notebook with no loaded document has nothing in memory to write, so it is skipped.
        val document = fileDocumentManager.getCachedDocument(file) ?: continue
        writeFile(fileDocumentManager, file, document as DocumentEx)
      }
    }
  }

  /**
   * Because && binds tighter than ||, this is true when the notebook itself is modified, or when
   * the origin is modified and is not remote.
   */
  private fun isFileOrOriginModified(
    notebookVirtualFileSystem: NotebookVirtualFileSystem,
    fileDocumentManager: FileDocumentManager,
    file: NotebookVirtualFile
  ): Boolean {
    return notebookVirtualFileSystem.isModified(file) || fileDocumentManager.isFileModified(file.originFile) && file.originFile !is JupyterRemoteVirtualFile
  }

  private fun propagateChangesFromJsonDocument(notebookVirtualFile: BackedNotebookVirtualFile, sourceDocument: DocumentEx, jsonDocument: Document) {
    val file = notebookVirtualFile.originFile

    // With no project found, the origin's edits are not propagated.
    val project = ProjectLocator.getInstance().guessProjectForFile(file) ?: return

    // Parses the whole JSON text of the origin document and hands the result to propagateChange.
    val updatedNotebook = JupyterFileUtils.readNotebook(jsonDocument.text)
    propagateChange(file, notebookVirtualFile, sourceDocument, project, updatedNotebook)
  }

  private fun writeFile(fileDocumentManager: FileDocumentManager, file: NotebookVirtualFile, document: DocumentEx) {
    try {
      // Runs inside a write action; if the file became invalid since the save began, nothing is
      // written.
      WriteAction.run<Throwable> {
        if (!file.isValid) return@run

        // remote origin files are not propagated
        val jsonDocument = if (fileDocumentManager.isFileModified(file.originFile) &&
                               file.originFile !is JupyterRemoteVirtualFile)
          (fileDocumentManager.getDocument(file.originFile) as? DocumentEx)?.also { jsonDocument ->
            propagateChangesFromJsonDocument(BackedNotebookVirtualFile.create(file), document, jsonDocument)
          }
        else null

        // Flushing happens under the PSI modification guard, and the document then takes the
        // file's stamp.
        PomModelImpl.guardPsiModificationsIn {
          file.flush()
          document.modificationStamp = file.modificationStamp
        }

        // jsonDocument is non-null only when origin edits were merged above, so only then is its
        // stamp synced.
        if (jsonDocument != null) {
          jsonDocument.modificationStamp = file.originFile.modificationStamp
        }
      }
    }
    catch (ex: Exception) {
      // Failures are logged and not rethrown, so the save goes on.
      logger<NotebookFileEditorChangePropagator>().error(ex)
    }
  }
}
