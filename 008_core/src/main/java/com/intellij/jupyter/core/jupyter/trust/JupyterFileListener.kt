/*
 * Turns virtual file system events into calls on the project's file trust manager, so the
 * trusted-notebook set follows creations, copies, deletions, moves and renames. Only notebook-type
 * files on the local file system are handled, and every other event is skipped. The trust manager
 * is looked up lazily, at most once per batch, and only when a matching event appears.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.jetbrains.annotations.ApiStatus
import kotlin.LazyThreadSafetyMode

@Deprecated("Will be removed in future releases")
@ApiStatus.ScheduledForRemoval
class JupyterFileListener(val project: Project) : BulkFileListener {
  override fun after(events: MutableList<out VFileEvent>) {
    // Lazy without synchronization: the service is fetched on the first matching event and then
    // reused for the rest of this batch.
    val trustManager = lazy(LazyThreadSafetyMode.NONE) { JupyterFileTrustManager.getTrustManager(project) }
    for (event in events) {
      if (!isEventOnJupyterNotebookOnLocalFS(event)) continue

      when (event) {
        is VFileCreateEvent -> {
          // Files that appear through a file system refresh are not added; only creations made
          // inside the IDE are recorded.
          if (!event.isFromRefresh) trustManager.value.fileCreated(event.path)
        }

        is VFileCopyEvent -> {
          // The target path is built from the new parent and the new child name; for example,
          // parent /p and name a.ipynb give /p/a.ipynb.
          if (!event.isFromRefresh) trustManager.value.fileCopied(event.path, "${event.newParent.path}/${event.newChildName}")
        }

        is VFileDeleteEvent -> {
          trustManager.value.fileDeleted(event.path)
        }

        is VFileMoveEvent -> {
          trustManager.value.fileMoved(event.oldPath, event.path)
        }

        is VFileContentChangeEvent -> {
          // A content change detected by a refresh means the file was edited outside the IDE, so
          // its entry is removed.
          if (event.isFromRefresh) trustManager.value.fileDeleted(event.path)
        }

        is VFilePropertyChangeEvent -> {
          // A rename is handled like a move from the old path to the new one.
          if (event.isRename) trustManager.value.fileMoved(event.oldPath, event.path)
        }
      }
    }
  }

  private fun isEventOnJupyterNotebookOnLocalFS(event: VFileEvent): Boolean {
    val file = event.file ?: return false
    return FileTypeManager.getInstance().isFileOfType(file, JupyterFileType) && file.isInLocalFileSystem
  }
}
