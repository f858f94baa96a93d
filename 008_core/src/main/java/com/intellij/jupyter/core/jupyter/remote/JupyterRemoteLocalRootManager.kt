package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.EventDispatcher
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path
import java.nio.file.Paths
import java.util.EventListener
import java.util.concurrent.atomic.AtomicReference

/**
 * Service holding path to local files of remote Jupyter subsystems.
 */
internal object JupyterRemoteLocalRootManager {
  private val currentLocalRoot = AtomicReference<Path?>()
  private val localRootChangeDispatcher = EventDispatcher.create(OnLocalRootChange::class.java)

  /**
   * @throws IllegalStateException if tests are run, and value is not explicitly set
   */
  fun getLocalRoot(): Path {
    // The first call in production lazily picks the default under the IDE system directory and
    // caches it; unit tests fail here instead of reusing that shared directory.
    return currentLocalRoot.get() ?: run {
      if (ApplicationManager.getApplication().isUnitTestMode) {
        error(
          "Local root for remote Jupyter subsystems must be specified explicitly when running in unit-test mode. " +
          "Otherwise, it would reuse files from ${getDefaultLocalRoot()}"
        )
      }
      getDefaultLocalRoot().also {
        currentLocalRoot.set(it)
      }
    }
  }

  private fun getDefaultLocalRoot(): Path {
    return Paths.get(PathManager.getSystemPath(), "jupyterRemote").toAbsolutePath()
  }

  fun onLocalRootChange(handler: (Path) -> Unit) {
    localRootChangeDispatcher.addListener(OnLocalRootChange { handler(it) })
  }

  /**
   * Reloads unsaved documents of backed notebook files from disk, then switches the local root
   * and notifies listeners when the new root is not null.
   */
  @TestOnly
  fun updateLocalRoot(path: Path?) {
    // Unsaved backed-notebook documents are reverted on the EDT before the root changes, so edits
    // made under the old root are dropped instead of being written into the new one.
    ApplicationManager.getApplication().invokeAndWait {
      val fileDocumentManager = FileDocumentManager.getInstance()
      fileDocumentManager.unsavedDocuments.forEach {
        if (BackedNotebookVirtualFile.isBacked(fileDocumentManager.getFile(it))) {
          fileDocumentManager.reloadFromDisk(it)
        }
      }
    }

    currentLocalRoot.set(path)
    if (path != null) {
      // The interface extends the function type, so the multicaster proxy is invoked directly with
      // the path and the call fans out to every listener; a null root (reset) is stored but never
      // announced.
      localRootChangeDispatcher.multicaster(path)
    }
  }

  /**
   * Implements EventListener so EventDispatcher accepts it as its listener type.
   */
  private fun interface OnLocalRootChange : EventListener, (Path) -> Unit
}
