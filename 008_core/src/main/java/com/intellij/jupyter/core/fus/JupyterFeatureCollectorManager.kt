/*
 * Gathers Jupyter notebook usage statistics and passes them either to JupyterFeaturesCollector
 * directly or to a per-file JupyterEditorFeatureCollector. That per-file collector lives as user
 * data under KEY on the original virtual file and is created on first use by whichever method
 * needs it. Most work goes through launch, so it runs in the background and failures end up in the
 * log. Load timing needs an order of calls: startLoadNotebook and notebookEditorCreated each store
 * a timestamp on the file, and notebookFullyLoaded reports only once both exist.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterListeners
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage

/**
 * Declared as a service, so callers reach the single instance through getInstance.
 */
@Service
class JupyterFeatureCollectorManager {
  fun collectWidgetUsed(virtualFile: VirtualFile, widget: String, source: WidgetScriptSource.Source?) = launch {
    // A null source means nothing is recorded for this widget.
    val showWidgetSource = source ?: return@launch
    val file = virtualFile.originalVirtualFile as UserDataHolderEx
    // getOrCreateUserData returns the collector already stored on the file or stores this new one,
    // so later calls for the same file add to the same collector.
    val collector = file.getOrCreateUserData(KEY) { JupyterEditorFeatureCollector() }
    collector.widgetUsed(WidgetsToCollectStatistic.parse(widget), showWidgetSource)
  }

  /**
   * Unlike collectWidgetUsed, this runs on the calling thread without launch, so an exception here
   * reaches the caller.
   */
  fun collectWidgetError(virtualFile: VirtualFile, widget: String) {
    val file = virtualFile.originalVirtualFile as UserDataHolderEx
    val collector = file.getOrCreateUserData(KEY) { JupyterEditorFeatureCollector() }
    collector.widgetError(WidgetsToCollectStatistic.parse(widget))
  }

  /**
   * The list is iterated inside the background task, so it is read after this method returns.
   */
  fun collectOutputTypes(editor: Editor, result: ArrayList<NotebookOutputDataKey>) {
    launch {
      val vFile = editor.virtualFile?.originalVirtualFile ?: return@launch
      val file = vFile as UserDataHolderEx
      val collector = file.getOrCreateUserData(KEY) { JupyterEditorFeatureCollector() } ?: return@launch
      result.forEach {
        collector.outputAdded(it.statisticKey)
      }
    }
  }

  fun collectNoteInfo(notebook: JupyterNotebook) {
    launch {
      val version = notebook.version
      // Size in kilobytes of the JSON text length in characters, rounded down by integer division:
      // 5000 characters gives 4.
      val size = notebook.json.toString().length / 1024
      val cellCount = notebook.cellsCount()

      val cells = notebook.computeCells()

      // A cell type missing from this map is reported as 0 below.
      val typeToCount = cells.groupingBy { it.cellType }.eachCount()

      // Counts cells whose metadata holds a "tags" entry.
      val metadataCount = cells.count { it.metadata.getJsonNode("tags") != null }

      JupyterFeaturesCollector.notebookOpened(
        version.toString(),
        size,
        cellCount,
        typeToCount[JupyterCellType.CODE] ?: 0,
        typeToCount[JupyterCellType.MARKDOWN] ?: 0,
        typeToCount[JupyterCellType.SQL] ?: 0,
        metadataCount
      )
    }
  }

  // Runs the body in the background; failures are logged, not propagated.
  private fun launch(body: suspend () -> Unit) {
    launchBackground {
      try {
        body()
      }
      catch (e: Throwable) {
        thisLogger().warn(e)
      }
    }
  }

  fun startLoadNotebook(file: VirtualFile) {
    val originalVirtualFile = file.originalVirtualFile
    // The start time is stored before the background task starts, so notebookFullyLoaded can
    // measure from this moment.
    originalVirtualFile.putUserData(START_LOAD_NOTEBOOK_KEY, System.currentTimeMillis())
    launch(JupyterFeatureCollectorManagerStartLoadNotebookClosure(originalVirtualFile))
  }

  fun notebookEditorCreated(editor: EditorImpl) {
    val originalVirtualFile = editor.virtualFile?.originalVirtualFile ?: return
    originalVirtualFile.putUserData(EDITOR_IS_LOADED_KEY, System.currentTimeMillis())
  }

  fun notebookFullyLoaded(editor: EditorImpl) {
    val originalVirtualFile = editor.virtualFile?.originalVirtualFile ?: return

    // If startLoadNotebook or notebookEditorCreated did not run for this file, nothing is
    // reported.
    val startTime = originalVirtualFile.getUserData(START_LOAD_NOTEBOOK_KEY) ?: return
    val editorCreatedTime = originalVirtualFile.getUserData(EDITOR_IS_LOADED_KEY) ?: return

    // The end time is taken here, not inside the background task, so any wait before that task
    // runs does not count toward the load time.
    val longTimeNow = System.currentTimeMillis()

    launch(JupyterFeatureCollectorManagerNotebookFullyLoadedClosure(longTimeNow, startTime, editorCreatedTime, originalVirtualFile))

  }

  fun collectFileDownLoadFromCef(totalBytes: Long) {
    JupyterFeaturesCollector.collectFileDownLoadFromCef(totalBytes)
  }

  fun subscribeCollectOutputs(listeners: JupyterListeners) {
    listeners.cellExecutionListeners.addListener(JupyterFeatureCollectorManagerSubscribeCollectOutputsClosure())
  }

  companion object {
    fun getInstance(): JupyterFeatureCollectorManager = service<JupyterFeatureCollectorManager>()

    internal val KEY = Key<JupyterEditorFeatureCollector>("JupyterEditorFeatureCollector")

    private val START_LOAD_NOTEBOOK_KEY = Key<Long>("START_LOAD_NOTEBOOK_KEY")
    internal val START_LOAD_NOTEBOOK_MEMORY_KEY = Key<Long>("START_LOAD_NOTEBOOK_USED_MEMORY_MB")
    private val EDITOR_IS_LOADED_KEY = Key<Long>("EDITOR_IS_LOADED_KEY")

    // Used heap size in kilobytes.
    internal fun calculateMemoryUsage(): Long {
      // Only heap memory is measured.
      val memoryUsage: MemoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
      return memoryUsage.used / 1024
    }
  }

}
