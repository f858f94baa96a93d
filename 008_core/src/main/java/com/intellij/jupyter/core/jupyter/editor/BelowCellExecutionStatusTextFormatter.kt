package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.visualization.ui.ProgressStatus
import org.jetbrains.annotations.Nls
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class BelowCellExecutionStatusTextFormatter {
  private val dateFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")
  private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
  /**
   * The settings are read once per formatter, but the show mode is read on every call, so changes
   * take effect without recreating it.
   */
  private val settings = JupyterDSSettings.instance
  /**
   * Unit labels are resolved once at construction, so a language change after creation is not
   * reflected.
   */
  @Nls private val msTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.milliseconds")
  @Nls private val sTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.seconds")
  @Nls private val mTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.minutes")
  @Nls private val hTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.hours")
  @Nls private val dTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.days")

  @Nls
  fun getExecutionStatusText(status: ProgressStatus?, endTime: ZonedDateTime?): String? {
    return status?.let {
      when (it) {
        ProgressStatus.NOT_STARTED -> JupyterBundle.message("jupyter.cell.status.execution.not.started")
        ProgressStatus.RUNNING -> JupyterBundle.message("jupyter.cell.status.is.running")
        ProgressStatus.QUEUED -> JupyterBundle.message("jupyter.cell.status.queued.for.execution")
        ProgressStatus.CANCELLED -> JupyterBundle.message("jupyter.cell.status.execution.cancelled")
        ProgressStatus.STOPPED_OK -> getStoppedTimeTooltipText(executionEndTime = endTime)
        ProgressStatus.STOPPED_ERROR -> getStoppedTimeTooltipText(true, endTime)
      }
    }
  }

  private fun getStoppedTimeTooltipText(err: Boolean = false,
                                        executionEndTime: ZonedDateTime?): String? {
    // Without an end time there is nothing to show, so the status text is null rather than a
    // generic "finished" message.
    executionEndTime ?: return null
    
    // The end time is converted to the machine's current zone, so the same instant can show a
    // different date and time on another machine.
    val userTimeZone = ZoneId.systemDefault()
    val localDateTime = executionEndTime.withZoneSameInstant(userTimeZone)

    val formattedDate = localDateTime.format(dateFormatter)
    val formattedTime = localDateTime.format(timeFormatter)

    return if (err) {
      JupyterBundle.message("jupyter.inlay.progress.time.crashed", formattedDate, formattedTime)
    } else {
      JupyterBundle.message("jupyter.inlay.progress.time.finished", formattedDate, formattedTime)
    }
  }

  @Nls
  fun getExecutionDurationString(status: ProgressStatus?,
                                 startTime: ZonedDateTime?,
                                 endTime: ZonedDateTime?): String? {
    // Durations are shown only for stopped cells; running, queued, cancelled and unknown states
    // give null.
    return when (status) {
      ProgressStatus.STOPPED_OK,
      ProgressStatus.STOPPED_ERROR -> computeExecutionDuration(startTime, endTime)
      else -> null
    }
  }

  @Nls
  private fun computeExecutionDuration(executionStartTime: ZonedDateTime?,
                                       executionEndTime: ZonedDateTime?): String? {
    // Both endpoints are needed; a cell stopped before a start time was recorded yields no
    // duration.
    if (executionStartTime == null || executionEndTime == null) return null

    return when (settings.executionTimeShowMode) {
      JupyterShowExecutionTimeMode.COMPACT -> presentableTimeDiff(executionStartTime, executionEndTime)
      JupyterShowExecutionTimeMode.EXACT -> detailedTimeDiff(executionStartTime, executionEndTime)
      // The hidden setting suppresses the duration even for finished cells.
      JupyterShowExecutionTimeMode.HIDDEN -> null
    }
  }

  /**
   * In the returned value:
   *
   * If timeDiff < 10ms then method returned string will be: “< 10 ms”.
   *
   * If 10ms < timeDiff < 1s then method returned string will be: “XXXXms”.
   *
   * If 1s < timeDiff < 1m then method returned string will be: “XXs XXXms”.
   *
   * If 1m < timeDiff < 1h then method returned string will be: “XXm XXs”.
   *
   * If 1h < timeDiff < 1d then method returned string will be: “XXh XXm”.
   *
   * If 1d < timeDiff then method returned string will be: “XXd XXh XXm”.
   */
  @Nls
  fun presentableTimeDiff(startDateTime: ZonedDateTime, endDateTime: ZonedDateTime): String {
    val diff = Duration.between(startDateTime, endDateTime)
    return when {
      // Durations under 10 ms, including negative ones when the end time precedes the start,
      // collapse to this fixed text.
      diff < Duration.ofMillis(10) -> "< 10 $msTimeUnit"
      // The whole duration is shown in milliseconds here, e.g. 250 ms gives "250ms" with the
      // localized unit appended directly.
      diff < Duration.ofSeconds(1) -> "${diff.toMillis()}$msTimeUnit"
      // The *Part getters return only the remainder within their unit, so 61,500 ms can't reach
      // this branch, while 1,500 ms gives "1s 500ms".
      diff < Duration.ofMinutes(1) -> "${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofHours(1) -> "${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit"
      diff < Duration.ofDays(1) -> "${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit"
      else -> "${diff.toDaysPart()}$dTimeUnit ${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit"
    }
  }

  /**
   * In the returned value, every ms, s, m, h, d are kept:
   *
   * If diff is more than 1 day, the result will be “XXd XXh XXm XXs XXms”,
   * if diff > 1h, the result will be “XXh XXm XXs XXms”,
   * if diff > 1m - “XXm XXs XXms” and so on.
   */
  @Nls
  fun detailedTimeDiff(startDateTime: ZonedDateTime, endDateTime: ZonedDateTime): String {
    val diff = Duration.between(startDateTime, endDateTime)
    return when {
      // Unlike the compact form there is no "< 10" floor, so 3 ms prints as "3ms", and a negative
      // difference prints a negative count.
      diff < Duration.ofSeconds(1) -> "${diff.toMillis()}$msTimeUnit"
      diff < Duration.ofMinutes(1) -> "${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofHours(1) -> "${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofDays(1) ->
        "${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      else ->
        "${diff.toDaysPart()}$dTimeUnit ${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
    }
  }
}
