// Stand-in for the host's notebook cell of an editor: its interval, source, visibility, status, extensions and view.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.execution.ExecutionEvent
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.UserDataHolderBase
import kotlin.reflect.KClass

class EditorCell(val manager: NotebookCellInlayManager, val intervalPointer: NotebookIntervalPointer) : UserDataHolderBase() {
  val editor get() = manager.editor
  val interval: NotebookCellLines.Interval get() = intervalPointer.get() ?: error("The cell is gone")
  val intervalOrNull: NotebookCellLines.Interval? get() = intervalPointer.get()
  val type: NotebookCellLines.CellType get() = interval.type

  val source: AtomicProperty<String> = AtomicProperty(manager.editor.document.getContentText(interval))
  val visible: AtomicBooleanProperty = AtomicBooleanProperty(true)
  /** The cell's progress, execution count and times, as its execution events report them. */
  data class ExecutionStatus(val status: ProgressStatus? = null, val count: Int? = null,
                             val startTime: java.time.ZonedDateTime? = null, val endTime: java.time.ZonedDateTime? = null)

  val executionStatus: AtomicProperty<ExecutionStatus> = AtomicProperty(ExecutionStatus())
  /** The outputs last set on the cell. */
  val outputs: EditorCellOutputs = EditorCellOutputs()
  /** Counts output updates, so views know to redraw. */
  val outputsStamp: AtomicProperty<Int> = AtomicProperty(0)

  /** The cell's view: the host shows every cell. */
  var view: EditorCellView? = EditorCellView(this)

  /** The notebook the cell belongs to. */
  val notebook: EditorNotebook get() = manager.notebook

  /** The action the cell's gutter shows, or null for none. */
  val gutterAction: AtomicProperty<com.intellij.openapi.actionSystem.AnAction?> = AtomicProperty(null)

  private val hovered = AtomicBooleanProperty(false)
  private val selected = AtomicBooleanProperty(false)

  /** Whether the mouse is over the cell. */
  fun isHovered(): AtomicBooleanProperty = hovered

  /** Whether the cell is selected. */
  fun isSelected(): AtomicBooleanProperty = selected

  /** The cell's frame, made on first use. */
  val cellFrameManager: com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager? by lazy {
    com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager(this)
  }

  private val extensions = mutableMapOf<KClass<*>, EditorCellExtension>()

  fun <T : EditorCellExtension> addExtension(type: KClass<T>, extension: T) { extensions[type] = extension }

  @Suppress("UNCHECKED_CAST")
  fun <T : EditorCellExtension> getExtension(type: KClass<T>): T? = extensions[type] as T?

  inline fun <reified T : EditorCellExtension> getExtension(): T? = getExtension(T::class)

  fun onExecutionEvent(event: ExecutionEvent) {
    val old = executionStatus.get()
    executionStatus.set(when (event) {
      is ExecutionEvent.ExecutionStarted -> old.copy(status = event.status, startTime = event.startTime, endTime = null)
      is ExecutionEvent.ExecutionStopped -> old.copy(status = event.status, endTime = event.endTime, count = event.executionCount)
      else -> old.copy(status = event.status)
    })
  }

  /** Reads the cell's text again from the document. */
  fun update() { source.set(manager.editor.document.getContentText(interval)) }

  /** Makes the cell's outputs again, as on open, on the UI thread; a cell gone by then has none to make. */
  fun updateOutputs() = com.intellij.openapi.application.runInEdt { if (intervalOrNull != null) makeOutputs() }

  /** Sets the cell's outputs, as a remote side sends them. */
  fun updateOutputs(outputs: List<com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey>) {
    this.outputs.dataKeys = outputs
    outputsStamp.set(outputsStamp.get() + 1)
  }

  /** Disposes what the output components hold, as the host does when it replaces or removes them. */
  fun disposeOutputs() = outputs.outputs.forEach { output -> output.component?.disposable?.let { com.intellij.openapi.util.Disposer.dispose(it) } }

  /**
   * Makes the cell's outputs as the host shows them: the data keys of the first registered extractor that handles the
   * cell, and for each key the component of the first registered factory that takes its class.
   */
  fun makeOutputs() {
    val editor = manager.editor
    val keys = com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor.EP_NAME.extensionList
                 .firstNotNullOfOrNull { it.extract(editor, interval) } ?: emptyList()
    disposeOutputs()
    outputs.dataKeys = keys
    outputs.outputs = keys.map { key ->
      EditorCellOutput(key).also { output ->
        @Suppress("UNCHECKED_CAST")
        val factory = com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.EP_NAME.extensionList
          .firstOrNull { it.outputDataKeyClass.isInstance(key) }
          as com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory<*, com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey>?
        // As the host does, an output whose factory fails is logged and shown without a component.
        output.component = try { factory?.createComponent(editor, output, key) }
                           catch (e: RuntimeException) { com.intellij.openapi.diagnostic.Logger.getInstance(EditorCell::class.java).error(e); null }
      }
    }
    view?.outputComponents?.run { clear(); addAll(outputs.outputs.mapNotNull { it.component?.component }) }
    outputsStamp.set(outputsStamp.get() + 1)
  }

  /** The part of the cell in view changed; nothing is drawn here. */
  fun onViewportChange() {}
}
