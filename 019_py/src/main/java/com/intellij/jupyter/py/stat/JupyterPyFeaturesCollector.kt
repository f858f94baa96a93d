/*
 * Records Jupyter-related Python usage in the IDE's statistics event log under one counter group.
 * Two events are registered on that group when the object initializes. One describes the Python
 * SDK a Jupyter session started with. The other describes a package install attempt with its
 * outcome, platform and duration. Each public method builds field values from the given SDK and
 * logs one event.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.system.OS
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.statistics.EXECUTION_TYPE
import com.jetbrains.python.statistics.INTERPRETER_TYPE
import com.jetbrains.python.statistics.PYTHON_IMPLEMENTATION
import com.jetbrains.python.statistics.PYTHON_VERSION
import com.jetbrains.python.statistics.getExecutionType
import com.jetbrains.python.statistics.getInterpreterType
import com.jetbrains.python.statistics.getPythonSpecificInfo
import com.jetbrains.python.statistics.getVersion

object JupyterPyFeaturesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Object properties initialize in declaration order, so the event registrations below depend on
   * GROUP being set before them.
   */
  private val GROUP = EventLogGroup("jupyter.py.features", 5)

  private val OS_TYPE: EnumEventField<OS> = EventFields.Enum("OS")
  /**
   * Despite the seconds name, packageInstallResult fills this with seconds rounded down to a
   * multiple of ten.
   */
  private val DURATION: LongEventField = EventFields.Long("duration_sec")
  private val IS_SUCCESS: BooleanEventField = EventFields.Boolean("success")
  private val INSTALL_FAILED: VarargEventId = GROUP.registerVarargEvent("jupyter.package.install",
                                                                        """Jupyter Package install conditions""",
                                                                        IS_SUCCESS, OS_TYPE, PYTHON_VERSION, EXECUTION_TYPE,
                                                                        INTERPRETER_TYPE, DURATION)

  private val SDK_USED  : VarargEventId = GROUP.registerVarargEvent("jupyter.py.started.with.sdk",
                                                                    """SDK parameters of interpreter with which Jupyter was started.""",
                                                                    EventFields.Language, PYTHON_VERSION, PYTHON_IMPLEMENTATION,
                                                                    EXECUTION_TYPE, INTERPRETER_TYPE)

  /**
   * Logs nothing when no SDK is given or the SDK is not a Python SDK; otherwise logs the SDK's
   * Python-specific field values as one event.
   */
  fun sdkIsUsedForJupyter(pythonSdk: Sdk?) {
    if (pythonSdk == null) return
    if (!PythonSdkUtil.isPythonSdk(pythonSdk)) return

    // The helper supplies the event pairs directly, so it decides which of the registered fields
    // this event fills.
    val pythondInfo = pythonSdk.getPythonSpecificInfo()
    SDK_USED.log(pythondInfo)
  }

  /**
   * Unlike sdkIsUsedForJupyter, this takes a non-null SDK and logs unconditionally; durationMs is
   * in milliseconds.
   */
  fun packageInstallResult(isSuccess: Boolean, sdk: Sdk, durationMs: Long) {
    // Duration in whole tens of seconds, reported in seconds
    val coarseDuration = durationMs / 10_000
    // Example: 27_500 ms gives 27_500 / 10_000 = 2 under integer division, logged as 20; anything
    // under 10_000 ms logs 0.
    INSTALL_FAILED.log(
      IS_SUCCESS with isSuccess,
      PYTHON_VERSION with (sdk.getVersion().toPythonVersion()),
      EXECUTION_TYPE with (sdk.getExecutionType().value),
      INTERPRETER_TYPE with (sdk.getInterpreterType().value),
      OS_TYPE with (OS.CURRENT),
      DURATION with (coarseDuration * 10)
    )
  }
}
