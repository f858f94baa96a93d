/*
 * Reports Jupyter connection, session, remote file and managed-server activity to the IDE's usage
 * statistics under one event group. Each event is registered on that group together with its typed
 * fields. The public and internal log methods turn caller data into field values and then log the
 * event. For connect events, the managed flag comes from looking up the connection's settings
 * config by its id. The server kind comes from the runtime type of the auth parameters.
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
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.VirtualFile

/**
 * Singleton collector, so every event and field below is created once and shared by all callers.
 */
object JupyterConnectionsCollector : CounterUsagesCollector() {
  /**
   * Hands the statistics framework the group that all events below are registered on.
   */
  override fun getGroup(): EventLogGroup = group

  /**
   * Kotlin initializes object properties top to bottom, so this must stay above every
   * registerEvent call; an event declared above it would see an uninitialized group.
   */
  private val group = EventLogGroup("jupyter.connections", version = 7)

  /**
   * Values come only from getServerKind; any auth parameter type it does not match is reported as
   * UNKNOWN.
   */
  enum class ServerKind {
    Hub,
    Notebook,
    SageMaker,
    UNKNOWN,
  }

  /**
   * These four fields are shared by the client-connect and session-connect vararg events, which
   * set them by name with `with`.
   */
  private val serverKindField = EventFields.Enum<ServerKind>("server_kind")
  private val isRemoteFileField = EventFields.Boolean("remote_file")
  private val isManagedField = EventFields.Boolean("managed")
  private val isSuccessField = EventFields.Boolean("success")

  private val versionField = EventFields.VersionByObject

  /**
   * Shared by the managed prepare-time event and both remote file events, so all three report
   * under the name duration_ms.
   */
  private val loadDuration = EventFields.RoundedLong("duration_ms")

  private val jupyterManagedStart = group.registerEvent("jupyter.managed.start",
                                                        EventFields.Enum<JupyterManagedStartResult>("start_result"))

  private val jupyterManagedStartDuration = group.registerEvent("jupyter.managed.server.prepare.time", loadDuration)

  /**
   * A vararg event, so its fields are set by name rather than by position; logClientConnect fills
   * all four.
   */
  private val jupyterClientConnect = group.registerVarargEvent("jupyter.client.connect",
                                                               versionField,
                                                               isSuccessField,
                                                               isManagedField,
                                                               serverKindField)

  /**
   * A positional event: logJupyterSessionStart must pass class, seconds and success in exactly
   * this order.
   */
  private val jupyterSessionStartEvent =
    group.registerEvent("jupyter.session.start",
                        EventFields.Class("session_factory"),
                        EventFields.Long("start_time_sec", "Duration for session creation in seconds rounded to 10s"),
                        EventFields.Boolean("is_success", "Session created successfully"))

  /**
   * Same fields as the client-connect event plus remote_file, which only logCreateSession fills.
   */
  private val jupyterSessionEvent = group.registerVarargEvent("jupyter.session.connect",
                                                              versionField,
                                                              isSuccessField,
                                                              isManagedField,
                                                              serverKindField,
                                                              isRemoteFileField)

  /**
   * Records a reachability transition as a pair of states: previous first, then next.
   */
  private val jupyterRfsConnect = group.registerEvent("jupyter.rfs.connect",
                                                      EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>("previous"),
                                                      EventFields.Enum<JupyterRemoteServerNode.RemoteJupyterReachabilityStates>("next"))

  private val fileSizeField = EventFields.RoundedLong("fileSize")

  /**
   * Upload and download share one field layout, so their log calls take file type, size and
   * duration in that order.
   */
  private val jupyterFileUploadEvent = group.registerEvent("jupyter.remote.file.upload",
                                                           EventFields.FileType,
                                                           fileSizeField,
                                                           loadDuration)

  private val jupyterFileDownloadEvent = group.registerEvent("jupyter.remote.file.download",
                                                             EventFields.FileType,
                                                             fileSizeField,
                                                             loadDuration)

  /**
   * The caller supplies the version, unlike logClientConnect. If no config is found for the id, or
   * it is not a managed config, managed is false.
   */
  internal fun logCreateSession(file: VirtualFile, connParams: JupyterConnectionParameters, version: Version?, isSuccess: Boolean) {
    val isRemoteFile = file is JupyterRemoteVirtualFile

    val config = JupyterConnectionSettingsManager.getInstance().getConfig(connParams.configId)
    val isManaged = config is JupyterManagedServerConfig

    jupyterSessionEvent.log(
      versionField with version,
      isSuccessField with isSuccess,
      isManagedField with isManaged,
      serverKindField with getServerKind(connParams),
      isRemoteFileField with isRemoteFile
    )
  }


  /**
   * Hub auth maps to Hub, token auth maps to Notebook and SageMaker auth maps to SageMaker.
   */
  private fun getServerKind(connParams: JupyterConnectionParameters): ServerKind {
    val authParams = connParams.authParams
    return when (authParams) {
      is JupyterHubAuthParams -> ServerKind.Hub
      is JupyterTokenAuthParams -> ServerKind.Notebook
      is JupyterSagemakerAuthParams -> ServerKind.SageMaker
      else -> ServerKind.UNKNOWN
    }
  }


  /**
   * Both the version and the success flag come from the status type. A non-Success status logs
   * success false with a null version.
   */
  internal fun logClientConnect(result: JupyterConnectionStatus, connParams: JupyterConnectionParameters) {
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(connParams.configId)
    val isManaged = config is JupyterManagedServerConfig
    val version = (result as? JupyterConnectionStatus.Success)?.serverVersion
    val isSuccess = result is JupyterConnectionStatus.Success

    jupyterClientConnect.log(
      versionField with version,
      isSuccessField with isSuccess,
      isManagedField with isManaged,
      serverKindField with getServerKind(connParams)
    )
  }

  /**
   * Passes the states straight through, so swapping the arguments would swap previous and next in
   * the event.
   */
  internal fun logRfsConnect(oldStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates,
                             newStatus: JupyterRemoteServerNode.RemoteJupyterReachabilityStates) {
    jupyterRfsConnect.log(oldStatus, newStatus)
  }

  /**
   * The time argument is stored in the duration_ms field.
   */
  internal fun logFsDownload(fileType: FileType, size: Long, time: Long) {
    jupyterFileDownloadEvent.log(fileType, size, time)
  }

  internal fun logFsUpload(fileType: FileType, size: Long, time: Long) {
    jupyterFileUploadEvent.log(fileType, size, time)
  }

  /**
   * Logs the outcome as the start_result enum value.
   */
  fun logManagedServerStart(eventType: JupyterManagedStartResult){
    jupyterManagedStart.log(eventType)
  }

  /**
   * Stored in the shared duration_ms field.
   */
  fun logManagedServerInitTime(durationMs: Long){
    jupyterManagedStartDuration.log(durationMs)
  }

  /**
   * A null class is passed through to the session_factory field unchanged.
   */
  fun logJupyterSessionStart(sessionClass: Class<*>?,
                             durationMs: Long,
                             isSuccess: Boolean) {
    // Seconds, rounded down to a multiple of 10
    val durationInSecondWithRound = durationMs / 10000 * 10
    // Integer division truncates before multiplying: 25,999 ms gives 25999 / 10000 = 2, then 20
    // seconds, while 9,999 ms gives 0.
    jupyterSessionStartEvent.log(sessionClass, durationInSecondWithRound, isSuccess)
  }
}
