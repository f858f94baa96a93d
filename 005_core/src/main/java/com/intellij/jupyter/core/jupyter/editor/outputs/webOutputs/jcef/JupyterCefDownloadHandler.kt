/*
 * Handles files downloaded from a CEF browser. onBeforeDownload chooses a new, uniquely named file
 * in a project base directory, or in the temp directory if none qualifies, and lets CEF save there
 * without a dialog. onDownloadUpdated waits for completion, records the download size for usage
 * statistics and shows a notification with an action that reveals the file.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.actions.RevealFileAction
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl
import org.cef.browser.CefBrowser
import org.cef.callback.CefBeforeDownloadCallback
import org.cef.callback.CefDownloadItem
import org.cef.callback.CefDownloadItemCallback
import org.cef.handler.CefDownloadHandler
import java.io.File
import java.nio.file.Path

internal class JupyterCefDownloadHandler(val project: Project) : CefDownloadHandler {
  override fun onBeforeDownload(browser: CefBrowser, downloadItem: CefDownloadItem, suggestedName: String?, callback: CefBeforeDownloadCallback?) {
    // Uses the first base directory that is a VirtualDirectoryImpl.
    val baseDir = BaseProjectDirectories.getBaseDirectories(project).find { it is VirtualDirectoryImpl }?.canonicalPath
                  ?: FileUtil.getTempDirectory()

    val name = suggestedName ?: ""
    val lastDotIndex = name.lastIndexOf('.')
    // The name is split at the last dot: "report.tar.gz" gives prefix "report.tar" and suffix
    // ".gz", while a name without a dot is all prefix with an empty suffix.
    val dotIndex = if (lastDotIndex != -1) lastDotIndex else name.length
    val prefix = name.take(dotIndex)
    val suffix = name.takeLast(name.length - dotIndex)
    // createTempFile creates a new file whose name is built from the prefix and suffix plus a
    // generated part, so an existing file is not overwritten.
    val tempFile = FileUtil.createTempFile(File(baseDir), prefix, suffix)
    // The false argument saves straight to this path instead of asking the user where to save.
    callback?.Continue(tempFile.absolutePath, false)
  }

  override fun onDownloadUpdated(browser: CefBrowser, downloadItem: CefDownloadItem, callback: CefDownloadItemCallback?) {
    // CEF calls this repeatedly as the download progresses, and only the completed state is
    // reported.
    if (!downloadItem.isComplete) return

    JupyterFeatureCollectorManager.getInstance().collectFileDownLoadFromCef(downloadItem.totalBytes)

    // fullPath is the path chosen in onBeforeDownload.
    val path = downloadItem.fullPath
    val name = File(path).name

    notifyFinish(name, path)
  }

  private fun notifyFinish(name: String, path: String) {
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Jupyter")
      .createNotification(JupyterBundle.message("notification.download.file.is.finished", name), MessageType.INFO)
      .setDisplayId("download.file.is.finished")
      .addAction(NotificationAction.createSimple(RevealFileAction.getActionName()) { RevealFileAction.openFile(Path.of(path)) })
      .notify(project)
  }
}
