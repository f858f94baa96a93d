package com.intellij.jupyter.core.jupyter.trust

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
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

@Deprecated("Will be removed in future releases")
@ApiStatus.ScheduledForRemoval
internal class JupyterFileListener(val project: Project) : BulkFileListener {

  override fun after(events: List<VFileEvent>) {
    // Lazy so the trust manager is looked up only when at least one event concerns a local
    // notebook.
    val manager by lazy { JupyterFileTrustManager.getTrustManager(project) } // Init only when needed

    for (event in events) {
      if (event.isEventOnJupyterNotebookOnLocalFS().not())
        // Non-local or non-'.ipynb'
        continue

      when (event) {
        is VFileCreateEvent -> {
          // The file is created by the user
          if (!event.isFromRefresh)
            // A create that is not from a refresh was made inside the IDE, so it is reported;
            // files that show up on disk through a refresh are ignored.
            manager.fileCreated(event.path)
        }
        is VFileCopyEvent -> {
          // The file is copied by the user
          if (!event.isFromRefresh)
            manager.fileCopied(event.path, "${event.newParent.path}/${event.newChildName}")
        }
        is VFileDeleteEvent -> {
          // The file is deleted: to UNTRUST the file
          manager.fileDeleted(event.path)
        }
        is VFileMoveEvent -> {
          // The file is moved: to DELETE the previous path and to APPLY the new path
          manager.fileMoved(event.oldPath, event.path)
        }
        is VFileContentChangeEvent -> {
          // The file is modified externally: to UNTRUST the file
          if (event.isFromRefresh)
            // A content change seen by a refresh came from outside the IDE, so it is reported as a
            // delete to drop the file's trust.
            manager.fileDeleted(event.path)
        }
        is VFilePropertyChangeEvent -> {
          // Only renames are handled
          if (event.isRename) {
            // Renames arrive as property changes, not move events, so they are mapped to a move
            // here.
            manager.fileMoved(event.oldPath, event.path)
          }
        }
      }
    }
  }//after

  /**
   * False when the event carries no file, so such events are always skipped.
   */
  private fun VFileEvent.isEventOnJupyterNotebookOnLocalFS(): Boolean =
    file
      ?.let { it.extension == JupyterFileType.defaultExtension && it.isInLocalFileSystem }
      ?: false

}
