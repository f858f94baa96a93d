/*
 * Records Jupyter notebook usage statistics by declaring one event log group, its fields and its
 * events in a companion object, and exposing small functions that log a single event each when
 * called. Callers use these companion functions directly, with no collector instance needed. Some
 * functions reshape their input before logging: Long values become Int, start and end timestamps
 * become a millisecond duration, a float screen scale becomes an enum bucket, and objects become
 * their runtime classes. The collector instance itself only hands the shared group to the
 * statistics framework through getGroup.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.internal.statistic.eventLog.events.RoundedIntEventField
import com.intellij.internal.statistic.eventLog.events.RoundedLongEventField
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import java.time.Duration
import java.time.ZonedDateTime

/**
 * Holds no state of its own; getGroup returns the companion's single GROUP, so every event
 * registered below is reported under that one group.
 */
class JupyterFeaturesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  /**
   * GROUP must stay the first property here because companion properties initialize in declaration
   * order, and each event registration below calls into GROUP while the companion is being set up.
   * The second constructor argument is the group version.
   */
  companion object {
    /**
     * Group.id for this FUS collector.
     */
    private val GROUP: EventLogGroup = EventLogGroup("jupyter.features", 28)

    /**
     * These public fields are used both to register notebook.opened and to build its field/value
     * pairs in notebookOpened, so the same field objects must appear in both places for the values
     * to be accepted.
     */
    val versionField: PrimitiveEventField<String> = EventFields.Version
    /**
     * Rounded fields report an approximated value instead of the exact count or size.
     */
    val notebookSizeField: RoundedIntEventField = EventFields.RoundedInt("notebook_size_kb")
    val cellCountField: RoundedIntEventField = EventFields.RoundedInt("cell_count")
    val cellCodeCountField: RoundedIntEventField = EventFields.RoundedInt("cell_code_count")
    val cellMarkdownCountField: RoundedIntEventField = EventFields.RoundedInt("cell_markdown_count")
    val cellSqlCountField: RoundedIntEventField = EventFields.RoundedInt("cell_sql_count")
    val cellWithTagsCountField: RoundedIntEventField = EventFields.RoundedInt("cell_with_tags_count")

    /**
     * Shared by execution.finished and execution.finished.error, so both events report duration
     * under the same key.
     */
    private val executionDurationField: RoundedLongEventField = EventFields.RoundedLong("execution_duration_ms")
    private val executionStatusField: EnumEventField<JupyterExecutionStatus> = EventFields.Enum<JupyterExecutionStatus>("status")
    private val mimeTypeField: EnumEventField<MimeType> = EventFields.Enum<MimeType>("mimeType")
    /**
     * The accepted tableType strings are decided by TableDataTypeValidationRule rather than by a
     * fixed enum, unlike the other fields here.
     */
    private val tableTypeField: StringEventField = EventFields.StringValidatedByCustomRule("tableType", TableDataTypeValidationRule::class.java)
    private val widgetField: EnumEventField<WidgetsToCollectStatistic> = EventFields.Enum<WidgetsToCollectStatistic>("widget")
    /**
     * Class fields record the runtime class passed to them; the debug runner event registered
     * below uses both of them.
     */
    @JvmStatic
    private val debugRunnerProviderField = EventFields.Class("debug_runner_provider")
    @JvmStatic
    private val debugRunnerField = EventFields.Class("debug_runner")

    // Main
    private val outputEvent: EventId1<NotebookOutputKeyType> = GROUP.registerEvent("showed.output", EventFields.Enum<NotebookOutputKeyType>("output_type"))
    /**
     * Vararg event: values are supplied as field/value pairs at log time, so the seven fields
     * listed here must match what notebookOpened passes.
     */
    private val notebookOpenEvent: VarargEventId =  GROUP.registerVarargEvent("notebook.opened", versionField, notebookSizeField, cellCountField, cellCodeCountField, cellMarkdownCountField, cellSqlCountField, cellWithTagsCountField)
    /**
     * Takes two Int values, which is why notebookLoadedTime narrows its Long arguments before
     * logging.
     */
    private val notebookLoadedTimeEvent: EventId2<Int, Int> = GROUP.registerEvent("notebook.loaded.time", EventFields.RoundedInt("full_load_time_ms"), EventFields.RoundedInt("post_editor_init_load_time_ms"))
    private val notebookLoadedMemoryEvent: EventId1<Int> = GROUP.registerEvent("notebook.loaded.memory", EventFields.RoundedInt("memory_used_kb"))

    // WebView
    private val widgetLoadEvent: EventId2<WidgetsToCollectStatistic, WidgetScriptSource.Source> = GROUP.registerEvent("widget.loaded", widgetField, EventFields.Enum<WidgetScriptSource.Source>("type"))
    /**
     * Carries only the widget, with no script source, unlike widget.loaded.
     */
    private val widgetLoadErrorEvent: EventId1<WidgetsToCollectStatistic> = GROUP.registerEvent("widget.error.load", widgetField)

    /**
     * The byte count is logged as a rounded Long.
     */
    private val fileDownloadFromCefEvent: EventId1<Long> = GROUP.registerEvent("file.download.from.cef", EventFields.RoundedLong("file_size"))

    // Execution
    private val executionFinishEvent: VarargEventId = GROUP.registerVarargEvent("execution.finished", executionStatusField, mimeTypeField, tableTypeField, executionDurationField)
    /**
     * Positional event taking the error type and then the duration, which is computed by
     * executionFinishError.
     */
    private val executionFinishErrorEvent: EventId2<JupyterErrorType, Long> = GROUP.registerEvent("execution.finished.error", EventFields.Enum<JupyterErrorType>("type"), executionDurationField)

    /**
     * The Boolean comes first here, while jupyterPackageInstallResult takes the source first, so
     * the function swaps the order when logging.
     */
    private val jupyterInstallPackage: EventId2<Boolean, JupyterInstallSource> = GROUP.registerEvent("jupyter.install.package", EventFields.Boolean("isSuccess"), EventFields.Enum<JupyterInstallSource>("resultType"))

    /**
     * Events registered with no fields record only that the action occurred.
     */
    private val outputLinkToCellEvent: EventId = GROUP.registerEvent("link.to.cell.in.output.is.clicked")

    private val jupyterGotoRunningCell: EventId1<JupyterFusCellRunStatus> = GROUP.registerEvent("jupyter.click.goto.button", EventFields.Enum<JupyterFusCellRunStatus>("cellRunStatus"))

    /**
     * Records the new on/off value together with the configured duration in seconds.
     */
    private val finishedCellNotificationSettingSwitched: EventId2<Boolean, Long> = GROUP.registerEvent("jupyter.cell.finished.notification.setting.changed", EventFields.Boolean("changedTo"), EventFields.Long("durationSeconds"))
    private val finishedCellNotificationDurationChanged: EventId1<Long> = GROUP.registerEvent("jupyter.cell.finished.notification.duration.changed", EventFields.Long("durationChangedTo"))
    private val finishedCellNotificationClicked: EventId2<JupyterFusCellRunStatus, Long> = GROUP.registerEvent("jupyter.cell.finished.notification.clicked", EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"), EventFields.Long("durationSeconds"))
    private val addTagEvent: EventId2<JupyterFusAddTagSource, JupyterFusAddTagResult> = GROUP.registerEvent("jupyter.cell.add.tag.event", EventFields.Enum<JupyterFusAddTagSource>("dialogCalledFrom"), EventFields.Enum<JupyterFusAddTagResult>("result"))
    private val removeTagEvent: EventId = GROUP.registerEvent("jupyter.cell.remove.tag")

    private val restartKernelEvent: EventId = GROUP.registerEvent("jupyter.restart.kernel")
    private val interruptKernelEvent: EventId = GROUP.registerEvent("jupyter.interrupt.kernel")
    private val consoleOpenEvent: EventId = GROUP.registerEvent("jupyter.console.open")

    /**
     * Records how many lines the caller passed for the run-in-console action.
     */
    private val runSelectionInConsoleEvent: EventId1<Long> = GROUP.registerEvent("jupyter.run.selection.in.console", EventFields.Long("numberLines"))

    private val finishedCellNotificationShown: EventId2<JupyterFusCellRunStatus, Long> = GROUP.registerEvent("jupyter.cell.finished.notification.shown", EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"), EventFields.Long("durationSeconds"))
    /**
     * Screen scale is stored as an enum bucket, not the raw float.
     */
    private val cefOutputUpdateErrorEvent: EventId2<Boolean, JupyterFusScreenScale> = GROUP.registerEvent("jupyter.cell.cef.update.error", EventFields.Boolean("hiDpi"), EventFields.Enum<JupyterFusScreenScale>("screenScale"))

    private val restoreRemoteSessionClickedEvent: EventId1<Boolean> = GROUP.registerEvent("jupyter.restored.remote.session", EventFields.Boolean("isSuccess"))

    /**
     * Both class parameters are nullable; logSelectedDebugRunner always supplies the runner class,
     * and the provider class may be null.
     */
    private val jupyterDebugRunnerSelectedEvent: EventId2<Class<*>?, Class<*>?> = GROUP.registerEvent(
      "jupyter.debug.runner.selected",
      debugRunnerField,
      debugRunnerProviderField,
      "Records the type of debug runner selected for Jupyter notebook debugging (local vs remote)"
    )

    private val copyOutputImageEvent: EventId = GROUP.registerEvent("jupyter.cell.copy.output.image")

    fun registryOutputType(outputKeyType: NotebookOutputKeyType) = outputEvent.log(outputKeyType)

    /**
     * Each argument is paired with its field so the vararg event receives named values; the
     * argument order only matters for matching parameters to fields.
     */
    fun notebookOpened(version: String,
                       size: Int,
                       cellCount: Int,
                       cellCode: Int,
                       cellMarkdown: Int,
                       cellSql: Int,
                       cellWithTags: Int) {
      notebookOpenEvent.log(versionField.with(version),
                            notebookSizeField.with(size),
                            cellCountField.with(cellCount),
                            cellCodeCountField.with(cellCode),
                            cellMarkdownCountField.with(cellMarkdown),
                            cellSqlCountField.with(cellSql),
                            cellWithTagsCountField.with(cellWithTags))
    }


    /**
     * Long.toInt keeps only the low 32 bits, so a value above Int.MAX_VALUE wraps; for example,
     * 3_000_000_000 becomes -1_294_967_296.
     */
    fun notebookLoadedTime(fullLoad: Long, postEditInitTime: Long) =
      notebookLoadedTimeEvent.log(fullLoad.toInt(), postEditInitTime.toInt())


    /**
     * The same Long-to-Int narrowing as notebookLoadedTime applies to the memory value.
     */
    fun notebookLoadedMemory(memoryUsed: Long) =
      notebookLoadedMemoryEvent.log(memoryUsed.toInt())

    fun widgetLoadError(widget: WidgetsToCollectStatistic) =
      widgetLoadErrorEvent.log(widget)


    fun widgetIsLoaded(widget: WidgetsToCollectStatistic,
                        source: WidgetScriptSource.Source) =
      widgetLoadEvent.log(widget, source)


    /**
     * The total byte count is logged directly, and the field rounds it.
     */
    fun collectFileDownLoadFromCef(totalBytes: Long) =
        fileDownloadFromCefEvent.log(totalBytes)




    /**
     * Duration is measured from startTime to endTime.
     */
    fun executionFinishError(errorType: JupyterErrorType,
                             startTime: ZonedDateTime?,
                             endTime: ZonedDateTime?) {
      // A missing timestamp yields 0 instead of failing; otherwise, for example, a start of
      // 10:00:00.000 and an end of 10:00:01.250 give 1250 ms. An end before the start gives a
      // negative value.
      val duration = when {
        startTime == null || endTime == null -> 0
        else -> Duration.between(startTime, endTime).toMillis()
      }
      executionFinishErrorEvent.log(errorType, duration)
    }

    /**
     * Logs the execution status, output MIME type, table type string and computed duration as one
     * vararg event.
     */
    fun executionFinish(jupyterStatus: JupyterExecutionStatus,
                        mimeType: MimeType,
                        tableDataType: String,
                        startTime: ZonedDateTime?,
                        endTime: ZonedDateTime?) {
      // Same rule as executionFinishError: a null start or end gives 0, and otherwise the result
      // is the elapsed milliseconds between them.
      val duration = when {
        startTime == null || endTime == null -> 0
        else -> Duration.between(startTime, endTime).toMillis()
      }

      // Each value is wrapped with its field because execution.finished was registered as a vararg
      // event.
      executionFinishEvent.log(executionStatusField.with(jupyterStatus),
                               mimeTypeField.with(mimeType),
                               tableTypeField.with(tableDataType),
                               executionDurationField.with(duration))
    }

    fun onLinkToCellInError() =
        outputLinkToCellEvent.log()


    /**
     * The arguments are passed to the event in reverse order to match its registration as Boolean
     * then source.
     */
    fun jupyterPackageInstallResult(source: JupyterInstallSource, isSuccess: Boolean) {
      jupyterInstallPackage.log(isSuccess, source)
    }

    fun onClickGotoButton(cellRunStatus: JupyterFusCellRunStatus) {
      jupyterGotoRunningCell.log(cellRunStatus)
    }

    /**
     * durationSeconds is logged as given, with no conversion.
     */
    fun onClickCellFinishedNotification(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationClicked.log(cellStatus, durationSeconds)
    }

    fun onCellFinishedNotificationShown(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationShown.log(cellStatus, durationSeconds)
    }

    /**
     * Both the new setting and the current duration are recorded in one event.
     */
    fun onCellFinishedNotificationSettingChanged(newSetting: Boolean, durationSeconds: Long) {
      finishedCellNotificationSettingSwitched.log(newSetting, durationSeconds)
    }

    fun onCellFinishedNotificationDurationChanged(durationSeconds: Long) {
      finishedCellNotificationDurationChanged.log(durationSeconds)
    }

    /**
     * The dialog origin and the result are logged together when the dialog closes.
     */
    fun onAddTagDialogClosed(source: JupyterFusAddTagSource, result: JupyterFusAddTagResult) {
      addTagEvent.log(source, result)
    }

    fun onCellTagRemoved() {
      removeTagEvent.log()
    }

    fun onRestartKernel() {
      restartKernelEvent.log()
    }

    fun onInterruptKernel() {
      interruptKernelEvent.log()
    }

    fun onConsoleOpen() {
      consoleOpenEvent.log()
    }

    /**
     * The line count is recorded unrounded.
     */
    fun onRunSelectionInConsole(numLines: Long) {
      runSelectionInConsoleEvent.log(numLines)
    }

    /**
     * The raw screenScale float is mapped through JupyterFusScreenScale.getCurrentScale, and only
     * the resulting enum value is recorded.
     */
    fun onCefOutputUpdateError(hiDpi: Boolean, screenScale: Float) {
      cefOutputUpdateErrorEvent.log(hiDpi, JupyterFusScreenScale.getCurrentScale(screenScale))
    }

    fun onRestoreRemoteSessionClicked(isSuccess: Boolean) =
      restoreRemoteSessionClickedEvent.log(isSuccess)


    /**
     * Logs the concrete runtime class of the runner, plus the provider's class, or null when no
     * provider was selected.
     */
    fun logSelectedDebugRunner(debugRunner: NotebookDebugRunner, selectedProvider: JupyterDebugRunnerProvider?) {
      jupyterDebugRunnerSelectedEvent.log(debugRunner::class.java, selectedProvider?.let { it::class.java })
    }

    fun onCopyImageOutput() {
      copyOutputImageEvent.log()
    }
  }
}
