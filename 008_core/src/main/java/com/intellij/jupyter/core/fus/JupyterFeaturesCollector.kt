/*
 * Records Jupyter notebook usage as counter events in the IDE's feature usage statistics log.
 * Every event is registered once, on one shared EventLogGroup, when the companion object
 * initializes, and the statistics system reaches that group through getGroup. Code elsewhere calls
 * the companion functions. Each of them hands its arguments straight to the log call of one
 * registered event and keeps no state of its own.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

/**
 * Each log call counts one occurrence when it happens, rather than reporting a periodic snapshot
 * of state.
 */
class JupyterFeaturesCollector : CounterUsagesCollector() {

  /**
   * Returns the same group object that all events below were registered on, so the log treats them
   * as one schema.
   */
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    /**
     * The group id and its version number together identify this event schema in the log.
     */
    private val GROUP = EventLogGroup("jupyter.features", 18)
    private val outputEvent: EventId1<NotebookOutputKeyType> = GROUP.registerEvent(
      "showed.output",
      EventFields.Enum<NotebookOutputKeyType>("output_type"),
    )
    /**
     * These fields are declared as properties ahead of notebookOpenEvent because companion
     * properties initialize in declaration order, and the vararg registration needs them already
     * set; notebookOpened then reuses the same field objects to build its field-value pairs.
     */
    private val versionField: PrimitiveEventField<String> = EventFields.Version
    private val notebookSizeField = EventFields.RoundedInt("notebook_size_kb")
    private val cellCountField = EventFields.RoundedInt("cell_count")
    private val cellCodeCountField = EventFields.RoundedInt("cell_code_count")
    private val cellMarkdownCountField = EventFields.RoundedInt("cell_markdown_count")
    private val cellSqlCountField = EventFields.RoundedInt("cell_sql_count")
    private val cellWithTagsCountField = EventFields.RoundedInt("cell_with_tags_count")
    /**
     * A vararg event accepts any subset of its registered fields, so each value is sent paired
     * with its field rather than by position.
     */
    private val notebookOpenEvent: VarargEventId = GROUP.registerVarargEvent(
      "notebook.opened",
      versionField,
      notebookSizeField,
      cellCountField,
      cellCodeCountField,
      cellMarkdownCountField,
      cellSqlCountField,
      cellWithTagsCountField,
    )
    private val notebookLoadedTimeEvent = GROUP.registerEvent(
      "notebook.loaded.time",
      EventFields.RoundedInt("full_load_time_ms"),
      EventFields.RoundedInt("post_editor_init_load_time_ms"),
    )
    private val notebookLoadedMemoryEvent = GROUP.registerEvent(
      "notebook.loaded.memory",
      EventFields.RoundedInt("memory_used_kb"),
    )
    /**
     * Kept as a property because both the widget load event and the widget load error event share
     * this one field definition.
     */
    private val widgetField = EventFields.Enum<WidgetsToCollectStatistic>("widget")
    private val widgetLoadEvent = GROUP.registerEvent(
      "widget.loaded",
      widgetField,
      EventFields.Enum<WidgetScriptSource.Source>("type"),
    )
    private val widgetLoadErrorEvent = GROUP.registerEvent("widget.error.load", widgetField)
    private val fileDownloadFromCefEvent = GROUP.registerEvent("file.download.from.cef", EventFields.RoundedLong("file_size"))
    /**
     * Status and mime type are closed enum sets, but tableType is a free string, so it is checked
     * by TableDataTypeValidationRule instead of a fixed list.
     */
    private val executionFinishEvent = GROUP.registerEvent(
      "execution.finished",
      EventFields.Enum<JupyterExecutionStatus>("status"),
      EventFields.Enum<MimeType>("mimeType"),
      EventFields.StringValidatedByCustomRule("tableType", TableDataTypeValidationRule::class.java),
    )
    private val executionFinishErrorEvent = GROUP.registerEvent("execution.finished.error", EventFields.Enum<JupyterErrorType>("type"))
    /**
     * Registered with the Boolean first and the enum second; callers of log must pass values in
     * this same order.
     */
    private val jupyterInstallPackage = GROUP.registerEvent("jupyter.install.package", EventFields.Boolean("isSuccess"), EventFields.Enum<JupyterInstallSource>("resultType"))

    /**
     * Carries no data; each log call counts one click.
     */
    private val outputLinkToCellEvent = GROUP.registerEvent("link.to.cell.in.output.is.clicked")

    private val jupyterGotoRunningCell = GROUP.registerEvent("jupyter.click.goto.button",  EventFields.Enum<JupyterFusCellRunStatus>("cellRunStatus"))

    private val finishedCellNotificationSettingSwitched = GROUP.registerEvent("jupyter.cell.finished.notification.setting.changed",
                                                                              EventFields.Boolean("changedTo"),
                                                                              EventFields.Long("durationSeconds"))

    private val finishedCellNotificationDurationChanged = GROUP.registerEvent("jupyter.cell.finished.notification.duration.changed",
                                                                              EventFields.Long("durationChangedTo"))
    private val finishedCellNotificationClicked = GROUP.registerEvent("jupyter.cell.finished.notification.clicked",
                                                                      EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
                                                                      EventFields.Long("durationSeconds"))

    private val addTagEvent = GROUP.registerEvent("jupyter.cell.add.tag.event",
                                                  EventFields.Enum<JupyterFusAddTagSource>("dialogCalledFrom"),
                                                  EventFields.Enum<JupyterFusAddTagResult>("result"))

    private val removeTagEvent = GROUP.registerEvent("jupyter.cell.remove.tag")

    private val interruptKernelEvent = GROUP.registerEvent("jupyter.interrupt.kernel")

    private val consoleOpenEvent = GROUP.registerEvent("jupyter.console.open")
    private val runSelectionInConsoleEvent = GROUP.registerEvent("jupyter.run.selection.in.console", EventFields.Long("numberLines"))
    private val finishedCellNotificationShown = GROUP.registerEvent("jupyter.cell.finished.notification.shown",
                                                                      EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
                                                                      EventFields.Long("durationSeconds"))

    fun registryOutputType(outputKeyType: NotebookOutputKeyType) {
      outputEvent.log(outputKeyType)
    }

    /**
     * Every value is wrapped with its matching field, so a value cannot land in the wrong slot if
     * this call's argument order changes; size is expected in kilobytes, going by the field name.
     */
    fun notebookOpened(version: String, size: Int, cellCount: Int, cellCode: Int, cellMarkdown: Int, cellSql: Int, cellWithTags: Int) {
      notebookOpenEvent.log(
        versionField.with(version),
        notebookSizeField.with(size),
        cellCountField.with(cellCount),
        cellCodeCountField.with(cellCode),
        cellMarkdownCountField.with(cellMarkdown),
        cellSqlCountField.with(cellSql),
        cellWithTagsCountField.with(cellWithTags),
      )
    }

    /**
     * Both Long values are narrowed with toInt, which keeps only the low 32 bits, so the
     * millisecond counts must fit in Int range; for example, 1500L becomes 1500 before rounding.
     */
    fun notebookLoadedTime(fullLoad: Long, postEditInitTime: Long) {
      notebookLoadedTimeEvent.log(fullLoad.toInt(), postEditInitTime.toInt())
    }

    /**
     * Uses the same toInt narrowing as notebookLoadedTime, so the kilobyte count must stay within
     * Int range.
     */
    fun notebookLoadedMemory(memoryUsed: Long) {
      notebookLoadedMemoryEvent.log(memoryUsed.toInt())
    }

    fun widgetLoadError(widget: WidgetsToCollectStatistic) {
      widgetLoadErrorEvent.log(widget)
    }

    fun widgetIsLoaded(widget: WidgetsToCollectStatistic, source: WidgetScriptSource.Source) {
      widgetLoadEvent.log(widget, source)
    }

    /**
     * The byte count stays a Long here because the field is a RoundedLong and needs no narrowing.
     */
    fun collectFileDownLoadFromCef(totalBytes: Long) {
      fileDownloadFromCefEvent.log(totalBytes)
    }

    fun executionFinishError(errorType: JupyterErrorType) {
      executionFinishErrorEvent.log(errorType)
    }
    /**
     * The three arguments go to the event in its registered order; tableDataType must pass
     * TableDataTypeValidationRule to be kept as sent.
     */
    fun executionFinish(jupyterStatus: JupyterExecutionStatus, mimeType: MimeType, tableDataType: String) {
      executionFinishEvent.log(jupyterStatus, mimeType, tableDataType)
    }

    /**
     * Logs the event for clicking a link to a cell in an output; no details are attached.
     */
    fun onLinkToCellInError() {
      outputLinkToCellEvent.log()
    }

    /**
     * The parameters arrive as source and then success, but log receives success first, which
     * matches the event's registration order.
     */
    fun jupyterPackageInstallResult(source: JupyterInstallSource, isSuccess: Boolean) {
      jupyterInstallPackage.log(isSuccess, source)
    }

    fun onClickGotoButton(cellRunStatus: JupyterFusCellRunStatus) {
      jupyterGotoRunningCell.log(cellRunStatus)
    }

    /**
     * The duration is a plain Long field, so it is recorded exactly, not rounded.
     */
    fun onClickCellFinishedNotification(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationClicked.log(cellStatus, durationSeconds)
    }

    /**
     * This pairs with onClickCellFinishedNotification, so the same status and duration fields can
     * compare shown against clicked counts.
     */
    fun onCellFinishedNotificationShown(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationShown.log(cellStatus, durationSeconds)
    }


    /**
     * Records the new on/off value together with the duration setting in effect at the time.
     */
    fun onCellFinishedNotificationSettingChanged(newSetting: Boolean, durationSeconds: Long) {
      finishedCellNotificationSettingSwitched.log(newSetting, durationSeconds)
    }

    fun onCellFinishedNotificationDurationChanged(durationSeconds: Long) {
      finishedCellNotificationDurationChanged.log(durationSeconds)
    }

    fun onAddTagDialogClosed(source: JupyterFusAddTagSource, result: JupyterFusAddTagResult) {
      addTagEvent.log(source, result)
    }

    fun onCellTagRemoved() {
      removeTagEvent.log()
    }

    fun onInterruptKernel() {
      interruptKernelEvent.log()
    }

    fun onConsoleOpen() {
      consoleOpenEvent.log()
    }

    /**
     * The line count is recorded exactly as passed, in a plain Long field.
     */
    fun onRunSelectionInConsole(numLines: Long) {
      runSelectionInConsoleEvent.log(numLines)
    }

  }
}
