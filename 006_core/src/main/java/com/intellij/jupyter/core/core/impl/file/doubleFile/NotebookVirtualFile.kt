/*
 * NotebookVirtualFile puts a parsed JupyterNotebook in front of a disk file. Reads come from an
 * in-memory LightVirtualFile built from notebook.asSource(), while path, name, parent, stamps and
 * writability are delegated to originalFile. getOutputStream replaces only that in-memory content
 * and fires VFS before/after events. flush serializes the current notebook as JSON to the original
 * file's output stream, then marks this file unmodified and notifies the save listener.
 * Construction fails when single-file mode is on; otherwise it registers this file on the original
 * file's user data, and equality follows the original file's id.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.NotebookVirtualFileSaveListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFilePathWrapper
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.testFramework.LightVirtualFile
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.nio.file.Path

import kotlin.text.Charsets

import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

/**
 * virtual file
 *  - stardard output stream support,
 *    this stream is needed for documents system(notebook documents)
 *  - in memory representation of the origin file.
 */
@VisibleForTesting
@Deprecated("Don't use it directly, use functions from JupyterFileExtensions.kt instead")
internal class NotebookVirtualFile(
  private val originalFile: VirtualFile,
  notebook: JupyterNotebook) : VirtualFile(),
                                  BackedVirtualFile, VirtualFileWithId, VirtualFilePathWrapper {

  @Volatile
  var notebook = notebook

  /**
   * This variable holds the in-memory virtual file that is used to read any data for the notebook virtual file.
   */
  private val contentFile: LightVirtualFile =
    LightVirtualFile(originalFile, notebook.asSource(), originalFile.getModificationStamp())
      .also { virtualFile ->
        val lineSeparator = LoadTextUtil.detectLineSeparator(originalFile, true) ?: DefaultIndenter.SYS_LF
        // The in-memory text is rewritten to use the original file's detected line separator, or
        // DefaultIndenter.SYS_LF when detection returns null.
        LoadTextUtil.changeLineSeparators(null, virtualFile, lineSeparator, virtualFile)
      }

  /**
   * Set only through the test-only setter; while it is null, flush notifies no one.
   */
  private var saveListener: NotebookVirtualFileSaveListener? = null

  init {
    // there are only two modes - (supported)no single file and(requires fix) single file.
    // it could be possible to create NotebookVirtualFile only if there is no single file mode.
    if (JupyterFileRegistry.useSingleFile) {
      // The check runs before putUserData below, so in single-file mode the original file is never
      // tagged with this front file.
      throw Exception("it shoundf NOT be called for single file")
    }
    originalFile.putUserData(BackFileViewProvider.FRONT_FILE_KEY, this)
  }


  /**
   * This method need for notebooks that are inside content folders
   *
   * @return presentation path of the notebook
   */
  override fun getPresentablePath(): String {
    // Each lookup that fails falls back to the absolute path. For example, /p/src/a.ipynb under
    // content root /p gives "src/a.ipynb".
    val project = ProjectLocator.getInstance().guessProjectForFile(originalFile)
                  ?: return originalFile.getPath()

    val fileIndex = ProjectFileIndex.getInstance(project)
    var rootFile = fileIndex.getContentRootForFile(originalFile)
    if (rootFile == null) {
      // Second lookup, through the workspace file index, for files that the project index places
      // under no content root.
      rootFile = WorkspaceFileIndex.getInstance(project).getContentFileSetRoot(originalFile, false)
      if (rootFile == null) return originalFile.getPath()
    }
    val relativePath = VfsUtilCore.getRelativePath(originalFile, rootFile)
    return if (relativePath == null) originalFile.getPath() else relativePath

  }

  override fun enforcePresentableName(): Boolean = false

  /** This method performs writing to disk with the new version of notebook */
  fun flush() {
    // When the original file is invalid, nothing is written, the file stays modified and no
    // listener is called.
    if (!originFile.isValid) {
      return
    }

    val stream = originFile.getOutputStream(JupyterLargeFileWriteRequestor)
    val writer = OutputStreamWriter(stream, Charsets.UTF_8)

    // True means the finally block still has to close the writer; each error branch sets it to
    // false, so the writer is not closed a second time.
    var isClosed = true

    try {
      notebook.writeJson(writer, detectedLineSeparator)
    }
    catch (oom: OutOfMemoryError) {
      // On OutOfMemoryError the writer is closed and the error logged only when the stream is not
      // a ByteArrayOutputStream; both error paths return before the unmodified mark.
      if (stream !is ByteArrayOutputStream) {
        safelyClose(writer, oom)
      }
      isClosed = false
      return
    }
    catch (ex: IOException) {
      safelyClose(writer, ex)
      isClosed = false
      return
    }
    finally {
      if (isClosed) {
        safelyClose(writer)
      }
    }
    // Reached only after writeJson has finished and the writer has been closed.
    fileSystem.markUnmodified(this)
    saveListener?.saveFinished(BackedNotebookVirtualFile.create(this))
  }

  /**
   * Logs t when it is given, with any close failure attached as suppressed; otherwise it logs the
   * close failure, and it logs nothing if both are absent.
   */
  private fun safelyClose(closeable: Closeable, t: Throwable? = null) {
    var closeError: Throwable? = null
    try {
      closeable.close()
    }
    catch (e: Throwable) {
      closeError = e
      t?.addSuppressed(e)
    }
    (t ?: closeError)?.let {
      LOG.error("jupyter save file error", it)
    }
  }

  /**
   * Returns 0 when the original file carries no id.
   */
  override fun getId(): Int = (originalFile as? VirtualFileWithId)?.id ?: 0

  override fun getOriginFile(): VirtualFile = originalFile

  override fun getParent(): VirtualFile? = originalFile.parent

  override fun getChildren(): Array<VirtualFile> = originalFile.children

  override fun setWritable(writable: Boolean) = originalFile.setWritable(writable)

  override fun isWritable(): Boolean = originalFile.isWritable

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) =
    originalFile.refresh(asynchronous, recursive, postRunnable)

  /**
   * Length, bytes, input stream and validity come from the in-memory contentFile, so they can
   * differ from the disk file until flush writes it.
   */
  override fun getLength(): Long = contentFile.length

  /**
   * flush calls markUnmodified on this shared file system.
   */
  override fun getFileSystem(): NotebookVirtualFileSystem = NotebookVirtualFileSystem.notebookVirtualFileSystem

  override fun getPath(): String = originalFile.path

  override fun isDirectory(): Boolean = false

  override fun getTimeStamp(): Long = originalFile.timeStamp

  override fun getName(): String = originalFile.name

  override fun contentsToByteArray(): ByteArray = contentFile.contentsToByteArray()

  override fun isValid(): Boolean = contentFile.isValid

  override fun getInputStream(): InputStream = contentFile.inputStream

  override fun getModificationStamp(): Long = originalFile.modificationStamp

  override fun getDetectedLineSeparator(): String? = originalFile.detectedLineSeparator

  override fun setDetectedLineSeparator(separator: String?) = originalFile.setDetectedLineSeparator(separator)

  override fun isInLocalFileSystem(): Boolean = originalFile.fileSystem is LocalFileSystem

  override fun toNioPath(): Path = originalFile.toNioPath()


  /** Buffers the written bytes and puts them into the in-memory content on close, firing VFS change events. */
  @Throws(IOException::class)
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
    // Bytes are buffered in memory and take effect only on close; the stream is passed through
    // outputStreamAddingBOM together with this file.
    return VfsUtilCore.outputStreamAddingBOM(object : ByteArrayOutputStream() {
      override fun close() {
        assert(isWritable)
        // The event pairs the current modificationStamp, read from the original file, with the
        // caller's newModificationStamp.
        val event = VFileContentChangeEvent(requestor, this@NotebookVirtualFile, modificationStamp, newModificationStamp)
        val events = listOf(event)
        publisher.before(events)
        try {
          // The buffer is decoded with this file's charset name; an UnsupportedEncodingException
          // is rethrown unchecked, and after is then not published.
          contentFile.setContent(this@NotebookVirtualFile, toString(charset.name()), false)
        }
        catch (e: UnsupportedEncodingException) {
          throw RuntimeException(e)
        }
        publisher.after(events)
      }
    }, this)
  }

  /**
   * Looked up from the application message bus on every access rather than cached.
   */
  private val publisher: BulkFileListener
    get() = ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES)

  /**
   * Two notebook files are equal when their original files have the same non-null id; otherwise
   * the result of super.equals decides.
   */
  override fun equals(other: Any?): Boolean {
    val thisId = (originalFile as? VirtualFileWithId)?.id
    val otherId = ((other as? NotebookVirtualFile)?.originalFile as? VirtualFileWithId)?.id
    return thisId != null && thisId == otherId || super.equals(other)
  }


  /**
   * Uses the same id as equals, so files that are equal by id also hash alike.
   */
  override fun hashCode(): Int {
    return (originalFile as? VirtualFileWithId)?.id ?: super.hashCode()
  }

  @TestOnly
  fun setSaveListener(newSaveListener: NotebookVirtualFileSaveListener?) {
    saveListener = newSaveListener
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(NotebookVirtualFile::class.java)
  }
}
