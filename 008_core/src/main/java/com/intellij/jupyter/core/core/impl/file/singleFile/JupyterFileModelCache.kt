/*
 * Application-level store that returns the notebook model for a file, either from a soft-valued
 * concurrent map filled by put or from the model attached to the file's user data. Each editor or
 * other disposable registered for a backed file raises a per-file use counter and makes sure a
 * notebook is attached. Disposing it lowers the counter. At zero, the cached document is saved,
 * the per-file disposable is disposed, and the attached notebook and disposable are removed.
 * Registration does nothing unless single-file mode is on.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.CollectionFactory
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.APP)
class JupyterFileModelCache {

  companion object {
    fun getForFile(virtualFile: VirtualFile): JupyterNotebook? = service<JupyterFileModelCache>().get(virtualFile)

    fun putCacheForFile(virtualFile: VirtualFile, notebook: JupyterNotebook?) = service<JupyterFileModelCache>().put(virtualFile, notebook)

    /**
     * The editor must be an EditorImpl; any other Editor fails the cast.
     */
    fun registryForEditor(editor: Editor) = service<JupyterFileModelCache>().registryForEditor(editor as EditorImpl)

    fun registryForDisposable(virtualFile: BackedNotebookVirtualFile, disposable: Disposable) = service<JupyterFileModelCache>().registryForDisposable(virtualFile, disposable)

    fun getDisposable(virtualFile: BackedNotebookVirtualFile): Disposable? = service<JupyterFileModelCache>().getDisposable(virtualFile)
  }

  private val JUPYTER_NOTEBOOK_KEY = Key<JupyterNotebook>("JUPYTER_NOTEBOOK_KEY")

  private val JUPYTER_PERSISTENT_COUNT = Key<AtomicInteger>("JUPYTER_NOTEBOOK_USE_COUNT")

  private val JUPYTER_DISPOSABLE = Key<Disposable>("JUPYTER_DISPOSABLE")

  /** The disposable that lives while the file's notebook is in use; null when no notebook is loaded. */
  fun getDisposable(virtualFile: BackedNotebookVirtualFile): Disposable? =
    if (virtualFile.notebookOrNull == null) null else virtualFile.file.getUserData(JUPYTER_DISPOSABLE)

  /**
   * Soft values let the garbage collector drop a cached notebook under memory pressure, after
   * which get falls back to the notebook in the file's user data.
   */
  private val notebookFileCache: MutableMap<VirtualFile, JupyterNotebook?> =
    // TODO: maybe weak when all references to cell are weak
    CollectionFactory.createConcurrentSoftValueMap()

  fun registryForEditor(editor: EditorImpl) {
    if (editor.isDisposed) return

    registryForDisposable(editor.notebookFile, editor.disposable)
  }

  private fun registryForDisposable(virtualFile: BackedNotebookVirtualFile, disposable: Disposable) {
    if (!JupyterFileRegistry.useSingleFile) return

    val file = virtualFile.file
    // putUserDataIfAbsent returns the value already stored if another thread got there first, so
    // every registration of a file shares one counter and one disposable.
    val counter = file.getUserData(JUPYTER_PERSISTENT_COUNT) ?: file.putUserDataIfAbsent(JUPYTER_PERSISTENT_COUNT, AtomicInteger(0))
    val fileDisposable = file.getUserData(JUPYTER_DISPOSABLE) ?: file.putUserDataIfAbsent(JUPYTER_DISPOSABLE, Disposer.newDisposable())

    Disposer.register(disposable) {
      val count = counter.decrementAndGet()
      // Example: two editors open the file and the count is 2. Closing the first leaves 1, and
      // closing the second reaches 0 and runs this cleanup.
      if (count == 0) {
        // The last user is gone: save the document and drop the notebook attached to the file
        val fileDocumentManager = FileDocumentManager.getInstance()
        fileDocumentManager.getCachedDocument(file)?.let { document ->
          invokeAndWaitIfNeeded {
            fileDocumentManager.saveDocument(document)
          }
        }
        Disposer.dispose(fileDisposable)
        file.removeUserData(JUPYTER_DISPOSABLE)
        file.removeUserData(JUPYTER_NOTEBOOK_KEY)
      }
    }

    if (file.getUserData(JUPYTER_NOTEBOOK_KEY) == null) {
      // A notebook already in the cache map is reused; otherwise the file is read and parsed from
      // disk.
      file.putUserDataIfAbsent(JUPYTER_NOTEBOOK_KEY, get(file) ?: JupyterFileUtils.readNotebook(file) as JupyterNotebook)
    }

    counter.incrementAndGet()
  }

  fun get(virtualFile: VirtualFile): JupyterNotebook? {
    // An explicit cache entry takes precedence over the notebook attached to the file
    notebookFileCache[virtualFile]?.let { return it }

    return virtualFile.getUserData(JUPYTER_NOTEBOOK_KEY)
  }

  fun put(virtualFile: VirtualFile, notebook: JupyterNotebook?) {
    synchronized(this) {
      notebookFileCache[virtualFile] = notebook
    }
  }
}
