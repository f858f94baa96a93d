/*
 * Records anonymous usage events about Jupyter connections: session creation time and outcome,
 * client connection results, reachability changes of remote servers in the project view, and
 * remote file uploads and downloads. Every event is registered once on the single group below.
 * Each public or internal log function turns its arguments into that event's field values and logs
 * it. getServerKind supplies the server kind for client connect events. The log functions keep no
 * state between calls and need no particular call order.
 */
package com.intellij.jupyter.core.jupyter.connections.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.sagemaker.JupyterSagemakerAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.openapi.fileTypes.FileType

object JupyterConnectionsCollector : CounterUsagesCollector() {
  /**
   * Every event in this object is registered on this group, and getGroup returns it.
   */
  private val group = EventLogGroup("jupyter.connections", 11)

  /**
   * UNKNOWN is chosen whenever a connection's auth params are none of the three recognised
   * classes.
   */
  enum class ServerKind {
    Hub, Notebook, SageMaker, UNKNOWN
  }

  private val serverKindField = EventFields.Enum<ServerKind>("server_kind")
  private val isManagedField = EventFields.Boolean("managed")
  private val isSuccessField = EventFields.Boolean("success")
  private val versionField = EventFields.VersionByObject
  /**
   * The upload and download events share this field, and their log functions pass the caller's
   * time through unconverted.
   */
  private val loadDuration = EventFields.Long("duration_second")

  private val jupyterSessionStartEvent =
    group.registerEvent("jupyter.session.start",
                        EventFields.Class("session_factory"),
                        EventFields.Long("start_time_sec", "Duration for session creation in seconds rounded to 10s"),
                        EventFields.Boolean("is_success", "Session created successfully"))

  /**
   * Registered as a vararg event, so logClientConnect passes each field by name with `with` rather
   * than by position.
   */
  private val jupyterClientConnect = group.registerVarargEvent("jupyter.client.connect", versionField, isSuccessField,
                                                               isManagedField, serverKindField)

  private val jupyterRfsConnect =
    group.registerEvent("jupyter.rfs.connect",
                        EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>("previous"),
                        EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>("next"))

  /**
   * Shared by the upload and download events; it carries the caller's size argument.
   */
  private val fileSizeField = EventFields.RoundedLong("fileSize")

  private val jupyterFileUploadEvent =
    group.registerEvent("jupyter.remote.file.upload",
                        EventFields.FileType,
                        fileSizeField,
                        loadDuration)

  private val jupyterFileDownloadEvent =
    group.registerEvent("jupyter.remote.file.download",
                        EventFields.FileType,
                        fileSizeField,
                        loadDuration)

  fun logJupyterSessionStart(sessionClass: Class<*>?,
                             durationMs: Long,
                             isSuccess: Boolean) {
    // Seconds, rounded down to a multiple of 10
    val durationInSecondWithRound = durationMs / 10000 * 10
    jupyterSessionStartEvent.log(sessionClass, durationInSecondWithRound, isSuccess)
  }

  override fun getGroup(): EventLogGroup {
    return group
  }

  private fun getServerKind(connParams: JupyterConnectionParameters): ServerKind {
    return when (connParams.authParams) {
      is JupyterHubAuthParams -> ServerKind.Hub
      is JupyterTokenAuthParams -> ServerKind.Notebook
      is JupyterSagemakerAuthParams -> ServerKind.SageMaker
      else -> ServerKind.UNKNOWN
    }
  }

  @Suppress("unused")
  internal fun logClientConnect(result: JupyterConnectionStatus, connParams: JupyterConnectionParameters) {
    // The connection counts as managed only if its stored config is a JupyterManagedServerConfig;
    // a null config fails the `is` check and counts as not managed.
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(connParams.configId)
    val isManaged = config is JupyterManagedServerConfig
    // The server version is known only on Success; every other status logs a null version.
    val version = (result as? JupyterConnectionStatus.Success)?.serverVersion
    val isSuccess = result is JupyterConnectionStatus.Success

    jupyterClientConnect.log(versionField with version,
                             isSuccessField with isSuccess,
                             isManagedField with isManaged,
                             serverKindField with getServerKind(connParams))
  }

  @Suppress("unused")
  internal fun logRfsConnect(oldStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates,
                             newStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates) {
    // The states are logged as a transition pair: the old state goes to "previous" and the new
    // state to "next".
    jupyterRfsConnect.log(oldStatus, newStatus)
  }

  internal fun logFsDownload(fileType: FileType, size: Long, time: Long) {
    // The arguments follow the registration order of file type, size and duration.
    jupyterFileDownloadEvent.log(fileType, size, time)
  }

  internal fun logFsUpload(fileType: FileType, size: Long, time: Long) {
    jupyterFileUploadEvent.log(fileType, size, time)
  }
}
