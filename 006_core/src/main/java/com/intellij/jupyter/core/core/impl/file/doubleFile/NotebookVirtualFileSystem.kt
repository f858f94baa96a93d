/*
 * Serves a "notebook" virtual file system that pairs each ipynb backing file, remote or local,
 * with a parsed in-memory NotebookVirtualFile, keyed by the backing file's id. Editor-facing files
 * live in fileCache, while indexFileCache holds separately built copies bounded by size and idle
 * time. Content is read under a read action, with unsaved document text preferred over disk bytes,
 * and is parsed through tryCreateJupyterNotebook. Files created by getOrCreateNotebookFile get a
 * change listener that records them in modifiedFiles, which is consulted before fileCache until
 * markUnmodified or a propagator's deleteFile clears the entry.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.JupyterTemplateNotebookFileCreator
import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.NOTEBOOK_VIRTUAL_FILE_KEY
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookException
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchema
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.intellij.jupyter.core.jupyter.nbformat.NotebookChanged
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.ContainerUtil
import java.io.Reader
import java.io.StringReader
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

/**
 * We have a pair of files: main ipynb and index VirtualFile
 * */
@Suppress("ReplaceGetOrSet", "DEPRECATION")
@Deprecated("Don't use it directly, use functions from JupyterFileExtensions.kt instead")
@VisibleForTesting
class NotebookVirtualFileSystem : VirtualFileSystem() {
  /**
   * Only filled while single-file mode is off; add and remove are ignored otherwise.
   */
  private val vfsListeners = ContainerUtil.createLockFreeCopyOnWriteList<VirtualFileListener>()
  /**
   * Soft values let the garbage collector drop a parsed notebook under memory pressure, after
   * which the next lookup parses the file again.
   */
  internal val fileCache = ContainerUtil.createConcurrentSoftValueMap<Int, NotebookVirtualFile?>()
  /**
   * Weight is the JSON text length in units of 1024 chars, rounded down, so a 2,500,000-char
   * notebook weighs 2441 and one under 1024 chars weighs 0. The cap of 307200 therefore allows
   * about 300 * 1024 * 1024 chars in total. Entries also expire 5 minutes after last access.
   */
  private var indexFileCache: Cache<Int, NotebookVirtualFile> =
    Caffeine
      .newBuilder()
      .expireAfterAccess(Duration.ofMinutes(5))
      .softValues()
      .weigher { _: Int, value: NotebookVirtualFile -> value.notebook.json.toString().length / 1024 }
      .maximumWeight(300 * 1024)
      .executor(AppExecutorUtil.getAppExecutorService())
      .build()
  /**
   * Holds edited notebooks strongly, so unsaved edits survive even if fileCache's soft reference
   * is cleared.
   */
  private val modifiedFiles = ConcurrentHashMap<Int, NotebookVirtualFile>()

  private val notImplementedReason =
    "Makes no sense for Notebook file system"

  companion object {
    private const val NOTEBOOK_PROTOCOL = "notebook"
    private val LOG = thisLogger()

    /**
     * Looks the file system up on every access; the cast fails if the "notebook" protocol is not
     * registered to this class.
     */
    val notebookVirtualFileSystem: NotebookVirtualFileSystem get() {
      val fileSystem = VirtualFileManager.getInstance().getFileSystem("notebook")
      return fileSystem as NotebookVirtualFileSystem
    }
  }

  /**
   * Only consults fileCache and never parses; returns null when nothing is loaded for that id.
   */
  fun getCached(file: VirtualFileWithId) = fileCache[file.id]?.let { BackedNotebookVirtualFile.create(it) }

  /**
   * The index copy is never the same object as the editor copy from getOrCreateNotebookFile, and
   * it has no change listener, so edits to it are not tracked as modifications.
   */
  fun getOrCreateIndexFile(backFile: VirtualFileImpl): BackedNotebookVirtualFile {
    val cached = indexFileCache.getIfPresent(backFile.id)
    if (cached != null) {
      return BackedNotebookVirtualFile.create(cached)
    }
    val notebookVirtualFile = buildIndexFile(backFile)
    indexFileCache.put(backFile.id, notebookVirtualFile)
    return BackedNotebookVirtualFile.create(notebookVirtualFile)
  }

  private fun buildIndexFile(backFile: VirtualFileImpl): NotebookVirtualFile {
    // The read action is needed to query FileDocumentManager; an open document's text wins so the
    // index reflects unsaved edits.
    val notebookContentReader = ReadAction.compute<Reader, Throwable> {
      getCachedDocumentContent(backFile)?.let(::StringReader) ?: backFile.inputStream.reader()
    }
    // An unreadable notebook is replaced by an empty one
    val notebook = notebookContentReader.use { tryCreateJupyterNotebook(it) }.getOrNull()
                   ?: JupyterFileUtils.createEmptyNotebook(JupyterNotebookSchemaVersion(5, 9))
    // No template content or language is applied here, unlike getOrCreateNotebookFile.
    return NotebookVirtualFile(backFile, notebook)
  }

  private fun markModified(notebookVirtualFile: NotebookVirtualFile) {
    // The key is the backing file's id, matching the keys of fileCache and indexFileCache.
    modifiedFiles[(notebookVirtualFile.originFile as VirtualFileWithId).id] = notebookVirtualFile
  }

  internal fun markUnmodified(notebookVirtualFile: NotebookVirtualFile) {
    modifiedFiles.remove((notebookVirtualFile.originFile as VirtualFileWithId).id)
  }

  internal fun markUnmodified(notebookVirtualFile: BackedNotebookVirtualFile) {
    // The cast assumes the wrapper always wraps a NotebookVirtualFile.
    markUnmodified(notebookVirtualFile.file as NotebookVirtualFile)
  }

  internal fun isModified(notebookVirtualFile: NotebookVirtualFile): Boolean {
    return modifiedFiles.containsKey((notebookVirtualFile.originFile as VirtualFileWithId).id)
  }

  @Suppress("UNCHECKED_CAST")
  @TestOnly
  fun getAllLoadedFiles(): Collection<VirtualFile> {
    return fileCache.values.toList() as Collection<VirtualFile>
  }

  @TestOnly
  fun markAllUnmodified() {
    modifiedFiles.clear()
  }

  override fun getProtocol(): String {
    return NOTEBOOK_PROTOCOL
  }

  override fun isReadOnly(): Boolean {
    return false
  }

  override fun addVirtualFileListener(listener: VirtualFileListener) {
    // In single-file mode listener registration is a no-op.
    if (JupyterFileRegistry.useSingleFile) return
    vfsListeners.add(listener)
  }

  override fun removeVirtualFileListener(listener: VirtualFileListener) {
    if (JupyterFileRegistry.useSingleFile) return
    vfsListeners.remove(listener)
  }

  override fun refresh(asynchronous: Boolean) {}
  override fun findFileByPath(path: String): VirtualFile? {
    // Returns null in single-file mode, when neither file system resolves the path, or when the
    // notebook cannot be parsed.
    if (JupyterFileRegistry.useSingleFile) return null

    // The remote file system is asked first, so a remote path shadows a local one with the same
    // string.
    val file = JupyterRemoteFileSystem.getInstanceOrNull()?.findFileByPath(path)
               ?: LocalFileSystem.getInstance().findFileByPath(path)
               ?: return null
    return getOrCreateNotebookFile(file)
  }

  override fun refreshAndFindFileByPath(path: String): VirtualFile? {
    return findFileByPath(path)
  }

  /**
   * Returns the tracked modified copy if there is one, else the cached or newly parsed copy, or
   * null when parsing fails.
   */
  private fun getOrCreateNotebookFile(file: VirtualFile): NotebookVirtualFile? {
    // Throws ClassCastException for a file without a persistent id.
    file as VirtualFileWithId
    // Dropping the index copy makes the next getOrCreateIndexFile rebuild from current content.
    indexFileCache.invalidate(file.id)

    modifiedFiles[file.id]?.let { return it }

    var generatedFile: NotebookVirtualFile? = null
    // computeIfAbsent runs the loader at most once per id; when it yields null, no entry is
    // stored, so a broken file is parsed again on the next call.
    val returnedFile = fileCache.computeIfAbsent(file.id) {
      // Template content is set before reading, so the parse sees it.
      JupyterTemplateNotebookFileCreator.setTemplateContent(file)
      val notebookContentReader = ReadAction.compute<Reader, Throwable> {
        getCachedDocumentContent(file)?.let(::StringReader) ?: file.inputStream.reader()
      }
      notebookContentReader.use { tryCreateJupyterNotebook(it) }.getOrNull()?.let {
        val result = NotebookVirtualFile(file, it)
        generatedFile = result
        return@computeIfAbsent result
      }
      return@computeIfAbsent null
    }

    returnedFile?.let {
      // The language is set on every call, including cache hits.
      JupyterNotebookLanguageUtils.setNotebookLanguage(returnedFile, it.notebook.language)
    }

    // The identity check makes only the call that created the file attach the listener and user
    // data, so a cache hit never adds a second listener.
    if (returnedFile != null && returnedFile === generatedFile) {
      // Any NotebookChanged event puts the file into modifiedFiles, which then takes priority over
      // fileCache.
      returnedFile.notebook.listeners.changeListeners.addListener(JupyterChangeListener {
        when (it) {
          is NotebookChanged -> markModified(returnedFile)
        }
      })

      // Links the backing file to its wrapper through NOTEBOOK_VIRTUAL_FILE_KEY.
      file.putUserData(NOTEBOOK_VIRTUAL_FILE_KEY, BackedNotebookVirtualFile.create(returnedFile))
    }
    return returnedFile
  }

  /**
   * Returns null when no document is loaded or when the document only previews part of a large
   * file, so callers fall back to reading the full file stream.
   */
  private fun getCachedDocumentContent(file: VirtualFile): String? {
    val fileDocumentManager = FileDocumentManager.getInstance()
    val document = fileDocumentManager.getDocument(file) ?: return null
    if (fileDocumentManager.isPartialPreviewOfALargeFile(document)) return null
    return document.text
  }

  override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
    if (JupyterFileRegistry.useSingleFile) return

    // Only a NotebookOriginToSourceChangePropagator request changes state; any other requestor
    // just produces a logged error.
    if (requestor is NotebookOriginToSourceChangePropagator)
      modifiedFiles.remove((vFile as NotebookVirtualFile).id)
    else
      LOG.error("Notebook virtual files should be deleted only on origin file deletion")
  }

  /**
   * This and the next four structural operations always throw NotImplementedError.
   */
  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile {
    throw NotImplementedError("The operation is not implemented: $notImplementedReason")
  }

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile {
    throw NotImplementedError("The operation is not implemented: $notImplementedReason")
  }

  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
    throw NotImplementedError("The operation is not implemented: $notImplementedReason")
  }

  override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
    throw NotImplementedError("The operation is not implemented: $notImplementedReason")
  }

  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
    throw NotImplementedError("The operation is not implemented: $notImplementedReason")
  }


  /**
   * runCatching also turns parse and schema errors into a logged failed Result, which callers
   * collapse with getOrNull.
   */
  fun tryCreateJupyterNotebook(reader: Reader): Result<JupyterNotebookBase> =
    runCatching { createJupyterNotebookFromReader(reader) }.onFailure { exception ->
      LOG.warn("Jupyter Notebook wasn't created", exception)
    }

  private fun createJupyterNotebookFromReader(reader: Reader): JupyterNotebookBase {
    // The steps run in order: parse, pick a schema from the JSON, build, convert, then check, so
    // checkNotebook sees the converted notebook.
    val json = reader.readNotebookJson()
    val schema: JupyterNotebookSchema = JupyterNotebookSchemaFactory.createSchema(json)
    val notebook = JupyterNotebookBase(json, schema)
    JupyterNotebookConverter.convertAfterLoading(notebook)
    notebook.checkNotebook()
    return notebook
  }

  @Throws(JupyterNotebookException::class, JsonParseException::class)
  private fun Reader.readNotebookJson(): ObjectNode {
    val jsonNode: JsonNode = jackson.readTree(/* r = */ this)
    return jsonNode as? ObjectNode
           ?: throw JupyterNotebookException("Can't read notebook json. Expected ObjectNode, found '$jsonNode'")
  }
}
