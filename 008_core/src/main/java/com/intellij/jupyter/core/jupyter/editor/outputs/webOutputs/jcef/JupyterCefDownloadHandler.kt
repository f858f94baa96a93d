/*
 * Saves files downloaded from the embedded browser and tells the user when each finishes.
 * onBeforeDownload picks a target directory and creates a uniquely named file there from the
 * suggested name. The directory is the first project base directory that is a
 * VirtualDirectoryImpl, or else the temp directory. Once an item is complete, onDownloadUpdated
 * records its size for usage statistics and posts a notification with an action that reveals the
 * file.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.actions.RevealFileAction
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.BaseProjectDirectories.Companion.baseDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl

import java.io.File
import java.nio.file.Path

import org.cef.browser.CefBrowser
import org.cef.callback.CefBeforeDownloadCallback
import org.cef.callback.CefDownloadItem
import org.cef.callback.CefDownloadItemCallback
import org.cef.handler.CefDownloadHandler

class JupyterCefDownloadHandler(val project: Project) : CefDownloadHandler {
  override fun onBeforeDownload(browser: CefBrowser, downloadItem: CefDownloadItem, suggestedName: String?, callback: CefBeforeDownloadCallback?) {
    val dir = project.baseDirectories.firstNotNullOfOrNull { it as? VirtualDirectoryImpl }?.canonicalPath ?: FileUtil.getTempDirectory()
    val suggestedNameSafe = suggestedName ?: ""
    // Splits at the last dot: report.tar.gz gives report.tar and .gz; with no dot the whole name
    // is kept and the extension is empty.
    val fameEndIndex = suggestedNameSafe.lastIndexOf('.').takeIf { it != -1 } ?: suggestedNameSafe.length
    val fileName = suggestedNameSafe.take(fameEndIndex)
    val fileExt = suggestedNameSafe.takeLast(suggestedNameSafe.length - fameEndIndex)
    // Creating the file up front reserves a unique name in that directory for CEF to write into.
    val tmpFile = FileUtil.createTempFile(File(dir), fileName, fileExt)
    // Passing false tells CEF not to show its own save dialog.
    callback?.Continue(tmpFile.absolutePath, false)
  }

  override fun onDownloadUpdated(browser: CefBrowser, downloadItem: CefDownloadItem, callback: CefDownloadItemCallback?) {
    // Progress updates before completion are ignored.
    if (downloadItem.isComplete) {
      JupyterFeatureCollectorManager.getInstance().collectFileDownLoadFromCef(downloadItem.totalBytes)
      val fullPath = downloadItem.fullPath
      val file = File(fullPath)
      notifyFinish(file.name, fullPath)
    }
  }

  private fun notifyFinish(fileName: String, fullPath: String) {
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Jupyter")
      .createNotification(JupyterBundle.message("notification.download.file.is.finished", fileName), MessageType.INFO)
      .addAction(NotificationAction.createSimple(RevealFileAction.getActionName()) {
        RevealFileAction.openFile(Path.of(fullPath))
      })
      .notify(project)
  }
}
