/*
 * Holds each notebook file's parsed model in the file's user data and counts the disposables that
 * use it. loadNotebook fills or refills the model, registryForDisposable adds one use per
 * disposable, and when the last registered disposable is disposed the file's cached document is
 * saved and the model is dropped. get and getForFile only read the stored model.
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
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformUtils
import java.util.concurrent.atomic.AtomicInteger

internal object JupyterFileModelCache {
  fun getForFile(virtualFile: VirtualFile): JupyterNotebook? {
    return get(virtualFile)
  }


  fun loadNotebook(virtualFile: BackedNotebookVirtualFile, customNotebook: JupyterNotebook? = null) {
    val oldNotebook = virtualFile.file.getUserData(JUPYTER_NOTEBOOK_KEY)
    val notebook = customNotebook ?: JupyterFileUtils.readNotebook(virtualFile.file) as JupyterNotebook
    // With a model already stored, its JSON is replaced in place so existing references stay
    // valid; on a JetBrains client the new object replaces the stored one instead.
    if (oldNotebook != null && !PlatformUtils.isJetBrainsClient()) {
      oldNotebook.json.removeAll()
      oldNotebook.json.setAll(notebook.json)
    }
    else {
      virtualFile.file.putUserData(JUPYTER_NOTEBOOK_KEY, notebook)
    }
  }

  private val JUPYTER_NOTEBOOK_KEY: Key<JupyterNotebook> = Key<JupyterNotebook>("JUPYTER_NOTEBOOK_KEY")
  private val JUPYTER_PERSISTENT_COUNT: Key<AtomicInteger> = Key<AtomicInteger>("JUPYTER_NOTEBOOK_USE_COUNT")

  fun registryForDisposable(virtualFile: BackedNotebookVirtualFile, disposable: Disposable) {
    // A model must be loaded first; otherwise nothing is counted and the disposable gets no
    // cleanup.
    if (virtualFile.notebookOrNull == null) {
      Logger.getInstance(JupyterFileModelCache::class.java).warn("Notebook is not loaded for ${virtualFile.file.path}")
      return
    }
    val file = virtualFile.file
    // putUserDataIfAbsent returns whichever counter was stored first, so concurrent first
    // registrations share one.
    val counter = (file as UserDataHolderEx).getUserData(JUPYTER_PERSISTENT_COUNT)
                  ?: file.putUserDataIfAbsent(JUPYTER_PERSISTENT_COUNT, AtomicInteger(0))
    Disposer.register(disposable) {
      // Example: two editors register and the count goes 0 to 1 to 2; the first disposal leaves 1
      // and does nothing, the second reaches 0 and saves and unloads. The counter stays in user
      // data, so a later registration starts again from 0.
      val count = counter.decrementAndGet()
      if (count == 0) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val document = fileDocumentManager.getCachedDocument(file)
        if (document != null) {
          updateLineSeparatorsIfRequired(virtualFile, file)
          // Saving runs on the UI thread in a non-modal state inside a write action, waiting when
          // called from another thread.
          invokeAndWaitIfNeeded(ModalityState.nonModal()) {
            runWriteAction { fileDocumentManager.saveDocument(document) }
          }
        }
        file.removeUserData(JUPYTER_NOTEBOOK_KEY)
      }
    }
    counter.incrementAndGet()
  }

  fun get(virtualFile: VirtualFile): JupyterNotebook? {
    return virtualFile.getUserData(JUPYTER_NOTEBOOK_KEY)
  }

  private fun updateLineSeparatorsIfRequired(virtualFile: BackedNotebookVirtualFile, file: VirtualFile) {
    // Only when neither detection finds a separator is "\n" set on the file.
    var separator = LoadTextUtil.detectLineSeparator(virtualFile.file, false)
    if (separator == null) {
      separator = LoadTextUtil.detectLineSeparator(virtualFile.file, true)
      if (separator == null) {
        file.detectedLineSeparator = "\n"
      }
    }
  }
}
