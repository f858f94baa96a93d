/*
 * Records usage-statistics counter events for the variables view under one event log group: plain
 * clicks, inline-value clicks on the current line, and changes to the inline-values setting and
 * its display mode. Each event is registered on the group while the object initializes, so every
 * event property has to be declared after GROUP.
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

internal object JupyterVarsCollector : CounterUsagesCollector() {

  /**
   * Every event below is registered on this group, and getGroup hands it to the statistics
   * framework.
   */
  private val GROUP = EventLogGroup("jupyter.vars", 6)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  private val CLICK_EVENT: EventId = GROUP.registerEvent("jupyter.vars.click")

  val CLICK_INLINE_CURRENT_LINE_EVENT: EventId = GROUP.registerEvent("jupyter.vars.click.inline.current.line")

  /**
   * Carries the new enabled flag together with the display mode logged under modeOnEnable.
   */
  val SETTING_CHANGE_EVENT: EventId2<Boolean, JupyterShowInlineValuesSettingMode> = GROUP.registerEvent(
    "jupyter.vars.inline.setting.change",
    EventFields.Boolean("enabled"),
    EventFields.Enum<JupyterShowInlineValuesSettingMode>("modeOnEnable", JupyterShowInlineValuesSettingMode::class.java)
  )

  /**
   * Logs which inline-values display mode the user switched to.
   */
  val MODE_CHANGE_EVENT: EventId1<JupyterShowInlineValuesSettingMode> = GROUP.registerEvent(
    "jupyter.vars.inline.mode.change",
    EventFields.Enum<JupyterShowInlineValuesSettingMode>("changedTo", JupyterShowInlineValuesSettingMode::class.java)
  )

  /**
   * JvmStatic lets Java callers invoke this as a static method; it is the only way to log the
   * private click event.
   */
  @JvmStatic
  fun logClick(project: Project?) {
    CLICK_EVENT.log(project)
  }

}
