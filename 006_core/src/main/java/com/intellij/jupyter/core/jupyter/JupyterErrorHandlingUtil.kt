/*
 * Runs a block and turns an IOException into a warning notification about the remote Jupyter
 * server plus a log entry, but only when the connection settings behind the call can be resolved;
 * otherwise the original exception is rethrown. The three public overloads find those settings
 * from connection parameters, a remote path's authority, or a backed notebook file's origin. All
 * of them share one notifier, which can offer to remove the server from every open project that
 * knows it. Overloads that return a value give null after a handled failure.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notification.NotificationAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.MessageType
import java.io.IOException

inline fun Logger.runHandlingConnectionErrors(
  connectionParameters: JupyterConnectionParameters,
  suggestRemovingConnection: Boolean = true,
  block: () -> Unit,
) {
  // Managed ownership maps to null and rethrows, so only unmanaged connections are reported, using
  // their uri and auth handler.
  try {
    block()
  }
  catch (e: IOException) {
    val parameters = when (connectionParameters.ownership) {
      is JupyterConnectionParameters.Ownership.Managed -> null
      is JupyterConnectionParameters.Ownership.Unmanaged -> ConfiguredServerJupyterModuleConnectionSettings(
        uri = connectionParameters.uri,
        authHandler = connectionParameters.authHandler,
      )
    } ?: throw e
    suggestRemovingConnection(parameters, suggestRemovingConnection)
    warn("Unexpected exception for ${parameters}", e)
  }
}

inline fun <T> Logger.runHandlingConnectionErrors(
  remotePath: JupyterRemotePath,
  suggestRemovingConnection: Boolean = true,
  block: () -> T,
): T? {
  // Null tells the caller that a connection failure was handled instead of producing a result.
  return try {
    block()
  }
  catch (e: IOException) {
    // Settings are looked up only after a failure; an authority with no known settings rethrows
    // the original exception.
    val parameters = getAnyConnectionSettingsForAuthority(remotePath.authority) ?: throw e
    suggestRemovingConnection(parameters, suggestRemovingConnection)
    warn("Unexpected exception for ${getAnyConnectionSettingsForAuthority(remotePath.authority)}", e)
    null
  }
}

inline fun Logger.runHandlingConnectionErrors(
  virtualFile: BackedNotebookVirtualFile,
  suggestRemovingConnection: Boolean = true,
  block: () -> Unit,
) {
  try {
    block()
  }
  catch (e: IOException) {
    // Only files whose origin is a JupyterRemoteVirtualFile can be mapped to settings; any other
    // origin, or a missing authority, rethrows.
    val parameters = (virtualFile.originFile as? JupyterRemoteVirtualFile)?.remotePath?.authority
                       ?.let { getAnyConnectionSettingsForAuthority(it) } ?: throw e
    suggestRemovingConnection(parameters, suggestRemovingConnection)
    warn("Unexpected exception for ${(virtualFile.originFile as? JupyterRemoteVirtualFile)?.remotePath?.authority?.let {
      getAnyConnectionSettingsForAuthority(it)
    }}", e)
  }
}

@PublishedApi
internal inline fun <T> Logger.runHandlingConnectionErrors(
  connectionParametersGetter: () -> ConfiguredServerJupyterModuleConnectionSettings?,
  suggestRemovingConnection: Boolean = true,
  block: () -> T,
): T? {
  return try {
    block()
  }
  catch (e: IOException) {
    val parameters = connectionParametersGetter() ?: throw e
    suggestRemovingConnection(parameters, suggestRemovingConnection)
    warn("Unexpected exception for ${connectionParametersGetter()}", e)
    null
  }
}

@PublishedApi
internal fun suggestRemovingConnection(params: ConfiguredServerJupyterModuleConnectionSettings, suggestRemovingConnection: Boolean) {
  val notification = JupyterNotification.JUPYTER_NOTIFICATION_GROUP
    .createNotification(JupyterBundle.message("notification.content.failed.to.connect.to", params.uri.toASCIIString()), MessageType.WARNING)
  // The remove action is attached only on request; the warning itself is shown in every case.
  if (suggestRemovingConnection)
    notification.addAction(NotificationAction.createSimple(JupyterBundle.message("notification.content.remove.connection")) {
      for (project in ProjectManager.getInstance().openProjects) {
        JupyterConnectionParametersSettings.getInstance(project).apply {
          val authoritiesKnownByThisService = getKnownAuthorities()
          // Removal is per project: only settings services whose known authorities include this
          // server's authority drop it.
          if (authoritiesKnownByThisService.contains(params.uri.authority)) {
            removeRemoteServer(params)
          }
        }
      }
    })
  // A null project shows the notification without tying it to any one project.
  notification.notify(null /* Project? */)
}
