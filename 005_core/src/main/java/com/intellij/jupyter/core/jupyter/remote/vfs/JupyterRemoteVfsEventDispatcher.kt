/*
 * Wraps changes to remote virtual files in platform VFS create and delete events so that platform
 * listeners are told before and after each change, and announces new authorities on a separate
 * remote topic. Create events need the caller to already hold write access, while delete events
 * run inside their own write action on the EDT.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.util.concurrency.ThreadingAssertions

class JupyterRemoteVfsEventDispatcher {
  /**
   * Looked up once at construction, whereas the remote publisher below is looked up again on every
   * access.
   */
  private val platformVfsPublisher = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)

  private val remoteVfsPublisher: JupyterVFileEvent.Listener
    get() = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)

  fun fireAuthorityCreated(file: JupyterRemoteVirtualFile) {
    remoteVfsPublisher.invoke(JupyterVFileEvent.AuthorityCreated(file))
  }

  fun <T> withVfsCreateFileEvent(requestor: Any?, file: JupyterRemoteVirtualFile, handler: () -> T) {
    ThreadingAssertions.assertWriteAccess()

    val parent = file.parent
    // A file without a parent gets no event, and its handler is not run at all.
    if (parent == null) {
      return
    }
    val createEvent = VFileCreateEvent(requestor, parent, file.name, file.isDirectory, null, null, null)

    platformVfsPublisher.before(listOf(createEvent))
    handler()
    platformVfsPublisher.after(listOf(createEvent))
  }

  suspend fun <T> withVfsDeleteFileEvent(requestor: Any?, file: JupyterRemoteVirtualFile, handler: () -> T) {
    edtWriteAction {
      platformVfsPublisher.before(listOf(VFileDeleteEvent(requestor, file)))
      handler()
      platformVfsPublisher.after(listOf(VFileDeleteEvent(requestor, file)))
    }
  }
}
