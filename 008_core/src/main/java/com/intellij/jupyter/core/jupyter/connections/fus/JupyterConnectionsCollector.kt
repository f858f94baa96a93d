/*
 * Records usage statistics for Jupyter server connections: client connections, session creation,
 * reachability changes of remote servers, and the sizes and timings of remote file uploads and
 * downloads. All events belong to one event log group, and their fields and events are registered
 * once when the object initializes. The public log functions only derive field values from their
 * arguments and pass them on. Client and session events classify the server as Hub when its auth
 * parameters are Hub parameters, and as managed when the settings manager maps the connection's
 * config id to a managed server config.
 */
package com.intellij.jupyter.core.jupyter.connections.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.VirtualFile

object JupyterConnectionsCollector : CounterUsagesCollector() {
  /**
   * Events in this group are identified by this id and version, so a change to the registered
   * events or fields needs a new version number.
   */
  private val GROUP = EventLogGroup("jupyter.connections", 3)

  override fun getGroup() = GROUP

  enum class ServerKind { Hub, Notebook }

  private val serverKindField = EventFields.Enum<ServerKind>("server_kind")
  private val isRemoteFileField = EventFields.Boolean("remote_file")
  private val isManagedField = EventFields.Boolean("managed")
  private val isSuccessField = EventFields.Boolean("success")
  /**
   * The server version is nullable; logClientConnect passes null for every status that is not a
   * success.
   */
  private val versionField = EventFields.VersionByObject
  private val loadDuration = EventFields.RoundedLong("duration_ms")

  /**
   * Vararg events accept any subset of their fields, so each log call pairs every value with its
   * field using 'with'.
   */
  private val jupyterClientConnect = GROUP.registerVarargEvent(
    "jupyter.client.connect",
    versionField,
    isSuccessField,
    isManagedField,
    serverKindField
  )

  private val jupyterSessionEvent = GROUP.registerVarargEvent(
    "jupyter.session.connect",
    versionField,
    isSuccessField,
    isManagedField,
    serverKindField,
    isRemoteFileField
  )

  /**
   * Logs a reachability transition as its previous and next states, passed positionally in that
   * order.
   */
  private val jupyterRfsConnect = GROUP.registerEvent(
    "jupyter.rfs.connect",
    EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>(
      "previous"
    ),
    EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>(
      "next"
    ),
  )

  private val fileSizeField = EventFields.RoundedLong("fileSize")
  /**
   * Upload and download events share the same size and duration fields, so both report values in
   * the same rounded units, with the duration in milliseconds.
   */
  private val jupyterFileUploadEvent =
    GROUP.registerEvent("jupyter.remote.file.upload", EventFields.FileType, fileSizeField, loadDuration)
  private val jupyterFileDownloadEvent =
    GROUP.registerEvent("jupyter.remote.file.download", EventFields.FileType, fileSizeField, loadDuration)

  fun logCreateSession(file: VirtualFile, connParams: JupyterConnectionParameters, version: Version?, isSuccess: Boolean) {
    val isRemoteFile = file is JupyterRemoteVirtualFile
    val isHub = connParams.authParams is JupyterHubAuthParams
    val serverKind = if (isHub) ServerKind.Hub else ServerKind.Notebook
    val isManaged = JupyterConnectionSettingsManager.getInstance().getConfig(connParams.configId) is JupyterManagedServerConfig

    jupyterSessionEvent.log(
      versionField with version,
      isSuccessField with isSuccess,
      isManagedField with isManaged,
      serverKindField with serverKind,
      isRemoteFileField with isRemoteFile
    )
  }

  /**
   * Only a Success status supplies a server version and sets success to true; any other status
   * logs a null version and false.
   */
  fun logClientConnect(result: JupyterConnectionStatus, connParams: JupyterConnectionParameters) {
    val isHub = connParams.authParams is JupyterHubAuthParams
    val isManaged = JupyterConnectionSettingsManager.getInstance().getConfig(connParams.configId) is JupyterManagedServerConfig
    val version = (result as? JupyterConnectionStatus.Success)?.serverVersion
    val isSuccess = result is JupyterConnectionStatus.Success

    jupyterClientConnect.log(
      versionField with version,
      isSuccessField with isSuccess,
      isManagedField with isManaged,
      serverKindField with if (isHub) ServerKind.Hub else ServerKind.Notebook
    )
  }

  fun logRfsConnect(
    oldStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates,
    newStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates
  ) {
    jupyterRfsConnect.log(oldStatus, newStatus)
  }

  /**
   * Arguments are passed positionally as file type, size, then time, so swapping size and time
   * would log wrong values without any error.
   */
  fun logFsDownload(fileType: FileType, size: Long, time: Long) {
    jupyterFileDownloadEvent.log(fileType, size, time)
  }

  fun logFsUpload(fileType: FileType, size: Long, time: Long) {
    jupyterFileUploadEvent.log(fileType, size, time)
  }
}
