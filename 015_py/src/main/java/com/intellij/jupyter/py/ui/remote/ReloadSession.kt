/*
 * Reloads remote Jupyter files from the server, starting at the given tree nodes and walking their
 * subdirectories breadth-first. ReloadSession seeds its deque with the nodes' paths. launch then
 * pops each path and fetches its contents-API model. A leaf file is reloaded when the server
 * reports a newer modification time than the cached timestamp, optionally after asking the user. A
 * directory queues its children and counts names added or removed against the cached tree.
 * postReload then publishes directory-change events and shows one notification. askUser and
 * userAnswer are shared between the loop and the dialog callback, so a remembered "no" stops the
 * walk.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.ContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.RemoteTimeStampCache
import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.py.JupyterRemoteBundle.message
import com.intellij.jupyter.py.JupyterRemoteNotifier
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.Nls
import java.io.IOException

private class ReloadSession(private val project: Project, nodesToReload: Collection<JupyterRemoteNode>) {
  // Paths still to process, breadth-first. nodesToReload serve as starting points
  private val deque: ArrayDeque<JupyterRemotePath> = ArrayDeque()

  /**
   * Set to false only by the dialog's "remember my choice" checkbox. After that, reloadRemoteFile
   * skips the dialog and reloads at once.
   */
  var askUser: Boolean = true
  /**
   * Stays null until a dialog is answered with the checkbox ticked. From then on it holds that
   * answer for the rest of this session.
   */
  private var userAnswer: Boolean? = null

  companion object {
    private val LOG: Logger = Logger.getInstance(ReloadSession::class.java)
  }

  init {
    nodesToReload.mapTo(deque) { it.remotePath }
  }

  /**
   * True only after the user ticks the checkbox and answers no. The loop checks it before each
   * path, so every path still queued is dropped.
   */
  private val isCancelledByUser: Boolean
    get() = !askUser && userAnswer == false

  private class ReloadResult {
    var numberOfUpdatedFiles: Int = 0

    val allFilesAreUpToDate: Boolean
      get() = numberOfUpdatedFiles == 0

    /**
     * Directories whose listing was fetched, whether or not a cached listing existed. postReload
     * announces each one as changed.
     */
    val reloadedPaths: MutableList<JupyterRemotePath> = ArrayList()
  }

  fun launch() {
    val reloadResult = ReloadResult()

    recursiveReload@ while (!isCancelledByUser && deque.isNotEmpty()) {
      val remotePath = deque.removeFirst()
      val vFile: JupyterRemoteVirtualFile? = JupyterRemoteFileSystem.getInstance().findFileByPath(remotePath)
      // Paths with no virtual file are skipped without contacting the server.
      if (vFile == null) continue@recursiveReload

      // An IOException with known connection settings suggests removing the connection and yields
      // null. Without settings, the exception is rethrown and the outer catch turns it into null.
      // A null model, including a null API, skips the path.
      val model = try {
        try {
          val api = getFileContentsApi(remotePath)
          api?.getFileNode(remotePath.jupyterPath, vFile.isDirectory, ContentsApiModel::class.java)
        } catch (e: IOException) {
          // Connection failure - suggest removing the connection
          val settings = getAnyConnectionSettingsForAuthority(remotePath.authority) ?: throw e
          suggestRemovingConnection(settings, false)
          LOG.warn("Unexpected exception for ${getAnyConnectionSettingsForAuthority(remotePath.authority)}", e)
          null
        }
      } catch (e: Throwable) {
        // Any other failure skips this path
        null
      } ?: continue@recursiveReload

      when (model) {
        // If file - Reload if changed
        is LeafContentsApiModel -> {
          // Each reload counts as one update, even if the dialog declines it.
          if (isReloadNeeded(model, remotePath)) {
            reloadResult.numberOfUpdatedFiles += 1
            reloadRemoteFile(vFile)
          }
        }
        // If directory - Add subfiles in the deque, handle deleted and added files
        is DirectoryModel -> {
          // Add subfiles to be processed
          model.content
            ?.asSequence()
            ?.map { remotePath.resolve(it.name) }
            ?.mapNotNull(JupyterRemoteFileSystem.getInstance()::findFileByPath)
            ?.forEach { deque.add(it.remotePath) }

          // Cached files tree contain deleted files
          val cachedFileNames = JupyterRemoteNodeAsyncChildrenLoader
                                  .getInstance(project)
                                  .getCachedChildren(remotePath)
                                  ?.map { it.name }
                                  ?.toSet()

          // With no cached children, nothing is counted. The directory is still recorded below.
          if (cachedFileNames != null) {
            val actualRemoteFileNames = model.content?.map { it.name }?.toSet() ?: setOf()
            // Names on the server but not in the cache count as added. For example, actual {a,b,c}
            // and cached {a,d} intersect in {a}, so 3 - 1 = 2.
            val numberOfAddedAndRenamedFiles = actualRemoteFileNames.size - (actualRemoteFileNames intersect cachedFileNames).size
            // Names only in the cache count as deleted, here {d}. A name counts when the file
            // system finds nothing at that path or finds a directory. A name that still resolves
            // to a plain file is not counted.
            val numberOfDeletedFiles = (cachedFileNames - actualRemoteFileNames)
                                         .map { remotePath.resolve(it) }
                                         .count {
                                           JupyterRemoteFileSystem.getInstance().findFileByPath(it)?.isDirectory != false
                                         }

            reloadResult.numberOfUpdatedFiles += numberOfAddedAndRenamedFiles + numberOfDeletedFiles
          }
          reloadResult.reloadedPaths += remotePath
        }
      }
    }

    postReload(reloadResult)
  }

  private fun postReload(reloadResult: ReloadResult) {
    // Update trees
    reloadResult.reloadedPaths.forEach {
      // syncPublisher delivers the event to subscribers before invoke returns, so trees are
      // refreshed before the notification below.
      ApplicationManager.getApplication().messageBus
        .syncPublisher(JupyterVFileEvent.TOPIC)
        .invoke(JupyterVFileEvent.DirectoryContentChanged(it))
    }

    // Notify user
    when {
      // The count is never negative, so these two branches between them cover every result.
      reloadResult.numberOfUpdatedFiles > 0 -> notify(message("Jupyter.remote.reload.file.from.server.number.of.files.reloaded",
                                                              reloadResult.numberOfUpdatedFiles))
      reloadResult.allFilesAreUpToDate -> notify(message("Jupyter.remote.reload.file.from.server.all.files.are.up.to.date"))
    }
  }

  private fun notify(@Nls message: String) {
    JupyterRemoteNotifier.notifyInfo(project, message)
  }

  fun reloadRemoteFile(file: JupyterRemoteVirtualFile) {
    // If the user is not expected to be prompted - reload the file immediately
    if (askUser) {
      // Shows the dialog on the UI thread and blocks the calling thread until the user answers.
      val shouldReload = UIUtil.invokeAndWaitIfNeeded {
        MessageDialogBuilder.yesNo(message("Jupyter.remote.reload.file.from.server.dialog.title"),
                                   message("Jupyter.remote.reload.file.from.server.dialog.question", file.remotePath))
          .icon(Messages.getWarningIcon())
          .doNotAsk(object : DoNotAskOption.Adapter() {
            // Runs on close, but only a ticked checkbox changes askUser. This lets the check after
            // the dialog store the answer.
            override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
              if (isSelected) {
                askUser = false
              }
            }

            override fun getDoNotShowMessage(): String {
              return message("Jupyter.remote.reload.file.from.server.dialog.checkbox.remember.my.choice")
            }
          })
          .ask(project)
      }

      // We should remember the choice for this launch
      if (!askUser) {
        userAnswer = shouldReload
      }

      // A declined file is skipped, but it still counted as updated in launch.
      if (!shouldReload) return
    }

    // Blocks the caller until the reload on the IO dispatcher finishes.
    runBlocking(Dispatchers.IO) {
      JupyterRemoteFileSystem.getInstance().reloadRemoteFile(file)
    }
  }

  private fun isReloadNeeded(contentApiModel: LeafContentsApiModel, remotePath: JupyterRemotePath): Boolean {
    // Without a server modification time, the file is never reloaded.
    val lastModified = contentApiModel.lastModified ?: return false

    val lastReloadTimeStamp = RemoteTimeStampCache
      .getInstance()
      .getTimeStampForPath(remotePath.fullPath)

    // Epoch milliseconds are compared. For example, a server time of 1000 against a cached 900
    // reloads, while an equal time does not. With no cached timestamp, the file is always
    // reloaded.
    return if (lastReloadTimeStamp != null) {
      lastModified.toInstant().toEpochMilli() > lastReloadTimeStamp
    } else {
      true
    }
  }
}
