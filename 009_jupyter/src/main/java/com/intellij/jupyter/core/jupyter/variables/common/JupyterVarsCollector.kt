/*
 * Declares a usage-statistics counter group for Jupyter variable interactions and registers its
 * events on it; the plain click event is private and logged only through logClick, while the other
 * events are public so callers log them directly with their own field values.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.openapi.project.Project

object JupyterVarsCollector : CounterUsagesCollector() {

  /**
   * Object properties initialize in declaration order, so this group must be declared before the
   * events registered on it below.
   */
  private val GROUP = EventLogGroup("jupyter.vars", 6)

  override fun getGroup(): EventLogGroup = GROUP

  private val CLICK_EVENT = GROUP.registerEvent("jupyter.vars.click")
  val CLICK_INLINE_CURRENT_LINE_EVENT = GROUP.registerEvent("jupyter.vars.click.inline.current.line")
  val SETTING_CHANGE_EVENT = GROUP.registerEvent("jupyter.vars.inline.setting.change",
                                                 EventFields.Boolean("enabled"),
                                                 EventFields.Enum<JupyterShowInlineValuesSettingMode>("modeOnEnable"))
  val MODE_CHANGE_EVENT = GROUP.registerEvent("jupyter.vars.inline.mode.change",
                                              EventFields.Enum<JupyterShowInlineValuesSettingMode>("changedTo"))

  @JvmStatic
  fun logClick(project: Project?) {
    CLICK_EVENT.log(project)
  }
}
