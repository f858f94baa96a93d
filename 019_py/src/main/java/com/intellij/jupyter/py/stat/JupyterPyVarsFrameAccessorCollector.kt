/*
 * Logs timing of variable-view table commands to a statistics counter group, as one
 * command_executed event. The event carries the command's class and duration. It also carries a
 * TableCommandType when the caller uses the variant that takes one.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.jetbrains.python.tables.TableCommandType

object JupyterPyVarsFrameAccessorCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  private val GROUP = EventLogGroup("jupyter.py.variables", 2)

  private val COMMAND_FIELD: ClassEventField = EventFields.Class("command")
  private val COMMAND_ARGUMENT_FIELD: EnumEventField<TableCommandType> = EventFields
    .Enum<TableCommandType>("command_type")
  /**
   * Uses the platform's shared millisecond duration field, so callers must pass durations in
   * milliseconds.
   */
  private val DURATION_FIELD: LongEventField = EventFields.DurationMs

  private val COMMAND_FINISHED_DURATION_EVENT: VarargEventId = GROUP.registerVarargEvent(
    "command_executed",
    COMMAND_FIELD,
    COMMAND_ARGUMENT_FIELD,
    DURATION_FIELD
  )

  /**
   * Leaves command_type unset, so events logged here carry no argument value.
   */
  fun logCommandExecuted(command: Class<*>, duration: Long) {
    COMMAND_FINISHED_DURATION_EVENT.log(COMMAND_FIELD.with(command), DURATION_FIELD.with(duration))
  }

  /**
   * Same event as logCommandExecuted, with the table command type added as a third field.
   */
  fun logCommandWithArgumentsExecuted(command: Class<*>, argument: TableCommandType, duration: Long) {
    COMMAND_FINISHED_DURATION_EVENT.log(COMMAND_FIELD.with(command),
                                        COMMAND_ARGUMENT_FIELD.with(argument),
                                        DURATION_FIELD.with(duration))
  }
}
