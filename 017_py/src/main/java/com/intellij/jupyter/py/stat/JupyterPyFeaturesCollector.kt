/*
 * Reports Python-related usage statistics for Jupyter: managed server starts, package installs and
 * the SDK a server uses. Start and install events share one set of base fields filled by
 * collectData, and each adds its own result field. The start event is registered in the
 * connections collector's group, not in this object's group. Durations are reported in whole tens
 * of seconds.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterStartResult
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.system.OS
import com.jetbrains.python.statistics.EXECUTION_TYPE
import com.jetbrains.python.statistics.INTERPRETER_TYPE
import com.jetbrains.python.statistics.PYTHON_VERSION
import com.jetbrains.python.statistics.getExecutionType
import com.jetbrains.python.statistics.getInterpreterType
import com.jetbrains.python.statistics.getVersion

/**
 * Python-related FUS group for Jupyter notebooks
 */
object JupyterPyFeaturesCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  enum class ManagedServerType {
    JUPYTERLAB,
    IPYKERNEL,
  }

  private val GROUP = EventLogGroup("jupyter.py.features", 8)

  private val SERVER_START_RESULT = EventFields.Enum<JupyterStartResult>("start_result")

  private val OS_TYPE = EventFields.Enum<OS>("OS")

  private val DURATION = EventFields.Long("duration_sec", "Duration in seconds rounded to 10s")

  private val IS_SUCCESS = EventFields.Boolean("success")

  private val SERVER = EventFields.Enum<ManagedServerType>("server")

  /**
   * Registered with both vararg events; collectData produces a value for each of these six fields.
   */
  private val baseFields = arrayOf(OS_TYPE, PYTHON_VERSION, EXECUTION_TYPE, INTERPRETER_TYPE, DURATION, SERVER)

  private fun collectData(durationMs: Long, sdk: Sdk?, serverType: ManagedServerType): List<EventPair<*>> {
    // Integer division truncates to a multiple of ten seconds: 27,450 ms gives 27, then 2, then
    // 20.
    val durationInTensOfSeconds = (durationMs / 1000 / 10) * 10
    // Without an SDK, the execution and interpreter types are logged as null, while the version is
    // still taken from getVersion with the null SDK.
    val executionType = sdk?.let { getExecutionType(it) }
    val interpreterType = sdk?.let { getInterpreterType(it) }
    return listOf(
      PYTHON_VERSION with getVersion(sdk).toPythonVersion(),
      EXECUTION_TYPE with executionType?.value,
      INTERPRETER_TYPE with interpreterType?.value,
      OS_TYPE with OS.CURRENT,
      DURATION with durationInTensOfSeconds,
      SERVER with serverType
    )
  }

  /**
   * timeInMills is a duration in milliseconds, rounded as in collectData.
   */
  fun logServerStart(sdk: Sdk?, timeInMills: Long, eventType: JupyterStartResult, serverType: ManagedServerType) {
    val commonEventData = collectData(timeInMills, sdk, serverType)
    val specificEventData = SERVER_START_RESULT with eventType
    SERVER_START_EVENT.log(commonEventData + specificEventData)
  }

  internal fun logPackageInstallResult(isSuccess: Boolean, sdk: Sdk, durationMs: Long, serverType: ManagedServerType) {
    val commonEventData = collectData(durationMs, sdk, serverType)
    val specificEventData = IS_SUCCESS with isSuccess
    INSTALL_EVENT.log(commonEventData + specificEventData)
  }

  /**
   * Declared after GROUP and baseFields, which this needs because object properties are
   * initialised in textual order.
   */
  private val INSTALL_EVENT = GROUP.registerVarargEvent("jupyter.package.install",
                                                        "Jupyter Package install conditions",
                                                        IS_SUCCESS, *baseFields)

  /**
   * Server starts are reported under the connections group, so they appear beside other connection
   * events rather than under jupyter.py.features.
   */
  private val SERVER_START_EVENT = JupyterConnectionsCollector.getGroup().registerVarargEvent(
    "jupyterlab.server.start",
    SERVER_START_RESULT, *baseFields)

  private val SDK_USED_EVENT = GROUP.registerVarargEvent("jupyter.sdk.used", PYTHON_VERSION, EXECUTION_TYPE, INTERPRETER_TYPE)

  /**
   * Logs the version and kind of the Python SDK a managed server runs on; a null SDK logs nothing.
   */
  fun sdkIsUsedForJupyter(pythonSdk: Sdk?) {
    if (pythonSdk == null) return
    SDK_USED_EVENT.log(listOf(
      PYTHON_VERSION with getVersion(pythonSdk).toPythonVersion(),
      EXECUTION_TYPE with getExecutionType(pythonSdk).value,
      INTERPRETER_TYPE with getInterpreterType(pythonSdk).value,
    ))
  }
}
