/*
 * Routes each VFS event through an ordered chain of handlers and reloads changed origin notebooks
 * into their backed notebook document. propagateChange(file) finds the cached backed file, its
 * document and project, parses the origin from disk and passes the result to the five-argument
 * overload. That overload moves the listeners to the new notebook, rewrites the document in one
 * write command, installs the new notebook and commits PSI. It then fires change and output
 * notifications and marks the backed file unmodified, and it needs write access.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterListeners
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

/**
 * The main (and only) purpose of the [NotebookFileChangeListener] class
 * is to process [VFileEvent]s and react to them by calling [NotebookSourceToOriginChangePropagator]
 * or [NotebookOriginToSourceChangePropagator], see propagateChange for details.
 */
internal class NotebookFileChangeListener : BulkFileListener {
  /**
   * Removal comes before the origin handler, so a delete event reported by a refresh is not sent
   * on to be re-read from disk.
   */
  private val handlers = listOf(
    // the order is IMPORTANT: handling stops at the first handler that accepts the event
    JupyterFileRemovalHandler,
    JupyterSourceEventHandler,
    JupyterOriginEventHandler,
    JupyterLocalHistoryRevertEventHandler,
  )

  override fun after(events: List<VFileEvent>) {
    // When JupyterFileRegistry.useSingleFile is set, no event is handled at all.
    if (JupyterFileRegistry.useSingleFile) return

    for (event in events) {
      // takeWhile stops at the first handler whose handle returns true, and its result list is
      // discarded. For a deleted origin .ipynb, the removal handler takes the event and the others
      // are never called.
      handlers.takeWhile { !it.handle(event) }
    }
  }
}

internal fun propagateChange(file: VirtualFile) {
  // getCached takes a VirtualFileWithId, so files without an id have no backed counterpart to
  // update.
  if (file !is VirtualFileWithId) return
  // Only origins that already have a cached backed file are reloaded.
  val notebookFile = NotebookVirtualFileSystem.notebookVirtualFileSystem.getCached(file) ?: return

  val sourceDocument = FileDocumentManager.getInstance().getDocument(notebookFile.file) as? DocumentEx ?: return

  val project = ProjectLocator.getInstance().guessProjectForFile(file) ?: return
  // A change for an uninitialized project is logged with its open and disposed state and then
  // dropped without writing anything.
  if (!project.isInitialized) {
    val message = """
          Unexpected change of the file $file
          Source document is $sourceDocument
          Source file is $notebookFile
          Project is $project
          Project.isOpen = ${project.isOpen}
          Project.isDisposed = ${project.isDisposed}
          """.trimIndent()
    logger<JupyterOriginEventHandler>().error(message)
    return
  }

  // Parse errors are logged and leave both the document and the notebook untouched.
  runCatching { JupyterFileUtils.readNotebook(file) }.onSuccess { updatedNotebook ->
    propagateChange(file, notebookFile, sourceDocument, project, updatedNotebook)
  }.onFailure { e ->
    logger<JupyterOriginEventHandler>().error("cannot parse updated notebook $file", e)
  }
}

internal fun propagateChange(
  file: VirtualFile,
  sourceFile: BackedNotebookVirtualFile,
  sourceDocument: DocumentEx,
  project: Project,
  updatedNotebook: JupyterNotebookBase
) {
  // The document edit and the notebook swap below require the write lock, which the caller must
  // already hold.
  ThreadingAssertions.assertWriteAccess()
  val originalNotebook = sourceFile.notebook

  // Moves the listeners to the new notebook and gives the old one an empty set, so subscribers
  // follow the replacement and the stale notebook notifies no one.
  updatedNotebook.listeners = originalNotebook.listeners
  originalNotebook.listeners = JupyterListeners()

  // The text replacement runs as one named write command.
  WriteCommandAction.writeCommandAction(project).withName(JupyterBundle.message("action.JupyterLoadNotebookFromDisk.text")).run<Throwable> {
    sourceDocument.setText(updatedNotebook.asSource())
    // The document takes the origin file's modification stamp, tying it to the disk version just
    // read.
    sourceDocument.modificationStamp = file.modificationStamp
  }

  val intervals = NotebookCellLines.get(sourceDocument).intervals
  // At this point sourceFile.notebook is still the old notebook. A mismatch, such as 3 intervals
  // against 4 cells, is only logged, and the swap still goes ahead.
  if (intervals.size != updatedNotebook.cellsCount() || intervals.size != sourceFile.notebook.cellsCount()) {
    val cells = sourceFile.notebook.computeCells()
    // Each cell size is its newline count plus one, so a source of "a\nb" is reported as 2.
    val message = """Jupyter notebook has ${intervals.size} intervals, but original notebook has ${cells.size} and updated notebook has ${updatedNotebook.computeCells().size} cells.
        |intervals = ${intervals}
        |updated notebook cells sizes = ${updatedNotebook.computeCells().map { it.source.count { it == '\n' } + 1 }}
        |original notebook cells sizes = ${cells.map { it.source.count { it == '\n' } + 1 }}
      """.trimMargin()
    logger<NotebookOriginToSourceChangePropagator>().error(message)
  }
  (sourceFile.file as NotebookVirtualFile).notebook = updatedNotebook

  // Commits the new text to PSI before listeners hear about the change.
  PsiDocumentManager.getInstance(project).commitDocument(sourceDocument)

  updatedNotebook.notifyNotebookChanged()
  updatedNotebook.allOutputsUpdated()

  // Runs last, because the backed file now matches the disk contents and must not be reported as
  // modified.
  NotebookVirtualFileSystem.notebookVirtualFileSystem.markUnmodified(sourceFile)
}
