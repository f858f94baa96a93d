/*
 * Counts usage of the Jupyter variables feature as events in a single event log group. It records
 * clicks on the variables view, inline current-line clicks, and changes to the inline-values
 * setting and mode, with their enum fields.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.openapi.project.Project

object JupyterVarsCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  private val GROUP = EventLogGroup("jupyter.vars", 7)

  /**
   * This event is private and logged only through logClick, while the other events are public and
   * logged directly by callers.
   */
  private val CLICK_EVENT = GROUP.registerEvent("jupyter.vars.click")

  val CLICK_INLINE_CURRENT_LINE_EVENT = GROUP.registerEvent("jupyter.vars.click.inline.current.line")

  /**
   * Logs the new enabled flag together with the inline mode recorded under modeOnEnable.
   */
  val SETTING_CHANGE_EVENT = GROUP.registerEvent("jupyter.vars.inline.setting.change",
                                                 EventFields.Boolean("enabled"),
                                                 EventFields.Enum<JupyterShowInlineValuesSettingMode>("modeOnEnable"))

  val MODE_CHANGE_EVENT = GROUP.registerEvent("jupyter.vars.inline.mode.change",
                                              EventFields.Enum<JupyterShowInlineValuesSettingMode>("changedTo"))

  /**
   * JvmStatic lets Java callers use this as a static method. A nullable project is passed straight
   * to the event log.
   */
  @JvmStatic
  fun logClick(project: Project?) {
    CLICK_EVENT.log(project)
  }
}
