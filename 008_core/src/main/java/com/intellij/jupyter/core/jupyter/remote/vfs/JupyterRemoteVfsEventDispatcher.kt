/*
 * Publishes file-system events for remote Jupyter files. Remote-specific events go on their own
 * topic, and platform create and delete events wrap the code that actually changes the tree. Each
 * wrapper sends before, runs the handler, and then sends after, so listeners see the state both
 * before and after the change.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.util.concurrency.ThreadingAssertions

class JupyterRemoteVfsEventDispatcher {
  /**
   * The platform publisher is fetched once at construction, while the remote publisher is looked
   * up again on each access.
   */
  private val platformVfsPublisher: BulkFileListener =
    ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)

  private val remoteVfsPublisher: JupyterVFileEvent.Listener get() = ApplicationManager.getApplication().messageBus
    .syncPublisher(JupyterVFileEvent.TOPIC)

  fun fireAuthorityCreated(file: JupyterRemoteVirtualFile) {
    remoteVfsPublisher(JupyterVFileEvent.AuthorityCreated(file))
  }

  /**
   * Must be called inside a write action. A file with no parent gets no events, and its handler is
   * not run.
   */
  fun <T> withVfsCreateFileEvent(requestor: Any?, file: JupyterRemoteVirtualFile, handler: () -> T) {
    ThreadingAssertions.assertWriteAccess()
    val parent = file.parent ?: return
    val createEvent = VFileCreateEvent(requestor, parent, file.name, file.isDirectory, null, null, null)
    platformVfsPublisher.before(listOf(createEvent))
    // If the handler throws, the after notification is never sent.
    handler()
    platformVfsPublisher.after(listOf(createEvent))
  }

  /**
   * Unlike the create variant, this one takes the write action itself, so callers need not hold
   * it, and the handler runs under it.
   */
  suspend fun <T> withVfsDeleteFileEvent(requestor: Any?, file: JupyterRemoteVirtualFile, handler: () -> T) {
    writeAction {
      platformVfsPublisher.before(listOf(VFileDeleteEvent(requestor, file)))
      handler()
      platformVfsPublisher.after(listOf(VFileDeleteEvent(requestor, file)))
    }
  }
}
