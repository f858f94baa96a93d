/*
 * Caches one JupyterNotebook per VirtualFile in user data and keeps it alive while registered
 * Disposables hold it. loadNotebook fills or refreshes the model, and registryForDisposable must
 * come after it because it refuses files with no loaded notebook. Each registration adds one to a
 * per-file counter, and disposing the registering Disposable takes one away. When the last holder
 * is released, any unsaved document is saved, the per-file Disposable is disposed and the cached
 * model is dropped.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * This cache stores the main model object of a file
 */
object JupyterFileModelCache {
  private val JUPYTER_NOTEBOOK_KEY = Key<JupyterNotebook>("JUPYTER_NOTEBOOK_KEY")
  /**
   * Counts the live registrations for the file; when it reaches zero, cleanup runs.
   */
  private val JUPYTER_PERSISTENT_COUNT = Key<AtomicInteger>("JUPYTER_NOTEBOOK_USE_COUNT")
  private val JUPYTER_DISPOSABLE = Key<Disposable>("JUPYTER_DISPOSABLE")

  fun getForFile(virtualFile: VirtualFile) = get(virtualFile)

  fun loadNotebook(virtualFile: BackedNotebookVirtualFile, customNotebook: JupyterNotebook? = null) {
    val exists = virtualFile.file.getUserData(JUPYTER_NOTEBOOK_KEY)
    val newNotebook = customNotebook ?: JupyterFileUtils.readNotebook(virtualFile.file)
    // A new object is stored when nothing is cached yet or when running as the JetBrains client.
    // Otherwise the cached object's JSON is replaced in place, so code already holding that
    // notebook sees the new content.
    if (exists == null || PlatformUtils.isJetBrainsClient()) {
      virtualFile.file.putUserData(JUPYTER_NOTEBOOK_KEY, newNotebook)
    }
    else {
      exists.json.removeAll()
      exists.json.setAll(newNotebook.json)
    }
  }

  fun getDisposable(virtualFile: BackedNotebookVirtualFile): Disposable? {
    // The per-file Disposable is returned only while a notebook is cached.
    if (virtualFile.notebookOrNull == null) return null

    return JUPYTER_DISPOSABLE.get(virtualFile.file)
  }

  fun registryForDisposable(virtualFile: BackedNotebookVirtualFile, disposable: Disposable) {
    if (virtualFile.notebookOrNull == null) {
      Logger.getInstance(JupyterFileModelCache::class.java).warn("Notebook is not loaded for ${virtualFile.file.path}")
      return
    }

    val file = virtualFile.file
    val fileDisposable: Disposable = file.getOrCreateUserData(JUPYTER_DISPOSABLE) {
      Disposer.newDisposable()
    }
    val counter: AtomicInteger = file.getOrCreateUserData(JUPYTER_PERSISTENT_COUNT) {
      AtomicInteger(0)
    }

    // Runs when the caller's disposable is disposed. For example, with two registrations the first
    // release drops the count from 2 to 1 and does nothing, and the second drops it to 0 and
    // cleans up.
    Disposer.register(disposable) {
      val count = counter.decrementAndGet()
      if (count == 0) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val cachedDocument = fileDocumentManager.getCachedDocument(file)
        if (cachedDocument != null) {
          // Only unsaved documents are written, synchronously in a write action on the UI thread,
          // before the model is removed from the file.
          if (fileDocumentManager.isDocumentUnsaved(cachedDocument)) {
            // make sure the file has a detected line separator before saving
            updateLineSeparatorsIfRequired(virtualFile, file)

            // save document to the disk synchronously
            invokeAndWaitIfNeeded(ModalityState.nonModal()) {
              runWriteAction {
                fileDocumentManager.saveDocument(cachedDocument)
              }
            }
          }
        }

        // The counter key stays on the file at zero, so a later registration reuses it and counts
        // up from 0 again.
        Disposer.dispose(fileDisposable)
        file.removeUserData(JUPYTER_DISPOSABLE)
        file.removeUserData(JUPYTER_NOTEBOOK_KEY)
      }
    }

    counter.incrementAndGet()
  }

  fun get(virtualFile: VirtualFile): JupyterNotebook? = virtualFile.getUserData(JUPYTER_NOTEBOOK_KEY)

  /**
   * Falls back to "\n" when no line separator can be detected for the file
   */
  private fun updateLineSeparatorsIfRequired(virtualFile: BackedNotebookVirtualFile, file: VirtualFile) {
    // The "\n" default is set only when neither detectLineSeparator lookup finds a separator.
    if (LoadTextUtil.detectLineSeparator(virtualFile.file, false) == null
        && LoadTextUtil.detectLineSeparator(virtualFile.file, true) == null) {
      file.detectedLineSeparator = "\n"
    }
  }
}
