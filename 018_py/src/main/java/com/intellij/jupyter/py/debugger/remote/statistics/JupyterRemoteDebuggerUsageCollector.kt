/*
 * Records a counter event each time the remote Jupyter debugger is used in a project.
 */
package com.intellij.jupyter.py.debugger.remote.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object JupyterRemoteDebuggerUsageCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  fun logJupyterRemoteDebuggerIsUsed(project: Project) {
    JUPYTER_REMOTE_DEBUGGER_IS_USED.log(project)
  }

  /**
   * The event below registers on this group, so this must stay declared above it; object
   * properties initialize in order.
   */
  private val GROUP = EventLogGroup("jupyter.remote.debugger", 2)

  private val JUPYTER_REMOTE_DEBUGGER_IS_USED = GROUP.registerEvent("used")
}
