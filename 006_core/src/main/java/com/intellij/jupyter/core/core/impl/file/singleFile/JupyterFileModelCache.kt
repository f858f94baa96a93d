/*
 * Keeps one parsed notebook per file in the file's user data, along with a per-file disposable and
 * a use counter. Callers load the notebook with loadNotebook, then tie its lifetime to their own
 * disposables through registryForDisposable, which only logs a warning when the backed file
 * reports no notebook. When the last registered disposable is disposed, any loaded document is
 * saved, the per-file disposable is disposed and the cached notebook is dropped, so a later
 * loadNotebook stores a fresh object.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import java.util.concurrent.atomic.AtomicInteger

internal object JupyterFileModelCache {
  private val JUPYTER_NOTEBOOK_KEY = Key<JupyterNotebook>("JUPYTER_NOTEBOOK_KEY")
  private val JUPYTER_PERSISTENT_COUNT = Key<AtomicInteger>("JUPYTER_NOTEBOOK_USE_COUNT")
  private val JUPYTER_DISPOSABLE = Key<Disposable>("JUPYTER_DISPOSABLE")

  fun getForFile(virtualFile: VirtualFile): JupyterNotebook? = get(virtualFile)

  //directly loads notebook and put it into cache
  fun loadNotebook(virtualFile: BackedNotebookVirtualFile, customNotebook: JupyterNotebook? = null) {
    val exists = virtualFile.file.getUserData(JUPYTER_NOTEBOOK_KEY)
    val newNotebook = customNotebook ?: JupyterFileUtils.readNotebook(virtualFile.file)
    // On a reload outside the JetBrains client the cached object keeps its identity and only its
    // json is replaced, so anything holding it sees the new content; otherwise the new object is
    // stored in its place.
    if (exists != null && !PlatformUtils.isJetBrainsClient()) {
      // Clear old data but keep model
      exists.json.removeAll()
      exists.json.setAll(newNotebook.json)
    }
    else {
      virtualFile.file.putUserData(JUPYTER_NOTEBOOK_KEY, newNotebook)
    }
  }

  fun getDisposable(virtualFile: BackedNotebookVirtualFile): Disposable? {
    if (virtualFile.notebookOrNull == null) {
      return null
    }
    return virtualFile.file.getUserData(JUPYTER_DISPOSABLE)
  }

  fun registryForDisposable(virtualFile: BackedNotebookVirtualFile, disposable: Disposable) {
    if (virtualFile.notebookOrNull == null) {
      Logger.getInstance(JupyterFileModelCache::class.java).warn("Notebook is not loaded for ${virtualFile.file.path}")
      return
    }
    val file = virtualFile.file
    // putUserDataIfAbsent returns the value already stored if another caller got there first, so
    // every caller shares one disposable and one counter.
    val fileDisposable = file.getUserData(JUPYTER_DISPOSABLE) ?: file.putUserDataIfAbsent(JUPYTER_DISPOSABLE, Disposer.newDisposable())
    //fully clear if do not need more
    val counter = file.getUserData(JUPYTER_PERSISTENT_COUNT) ?: file.putUserDataIfAbsent(JUPYTER_PERSISTENT_COUNT, AtomicInteger(0))
    // Example: two registrations raise the counter to 2; disposing the first leaves 1 and does
    // nothing, and disposing the second reaches 0 and runs the cleanup.
    Disposer.register(disposable) {
      val count = counter.decrementAndGet()
      if (count == 0) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val cached = fileDocumentManager.getCachedDocument(file)
        if (cached != null) {
          updateLineSeparatorsIfRequired(virtualFile, file)
          // The save runs in a write action on the UI thread, and this call blocks until it has
          // run there.
          invokeAndWaitIfNeeded(ModalityState.nonModal()) {
            runWriteAction {
              fileDocumentManager.saveDocument(cached)
            }
          }
        }
        Disposer.dispose(fileDisposable)
        // The counter key is not removed, so a later registration continues from zero on the same
        // AtomicInteger.
        file.removeUserData(JUPYTER_DISPOSABLE)
        file.removeUserData(JUPYTER_NOTEBOOK_KEY)
      }
    }
    counter.incrementAndGet()
  }


  /*
    Get cached notebook for the file, or null if it was not loaded
   */
  fun get(virtualFile: VirtualFile): JupyterNotebook? {
    return virtualFile.getUserData(JUPYTER_NOTEBOOK_KEY)
  }

  private fun updateLineSeparatorsIfRequired(virtualFile: BackedNotebookVirtualFile, file: VirtualFile) {
    // A separator of \n is assigned only when neither detectLineSeparator call finds one.
    if (LoadTextUtil.detectLineSeparator(virtualFile.file, false) != null) return
    if (LoadTextUtil.detectLineSeparator(virtualFile.file, true) != null) return
    file.detectedLineSeparator = "\n"
  }
}
