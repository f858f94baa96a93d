/*
 * Records Jupyter notebook usage statistics: widget use and errors, output types, notebook
 * structure on open, and load timings. Per-file counters live in a JupyterEditorFeatureCollector
 * stored as user data on the original virtual file under KEY and are created on first use. Most
 * collection goes through the private launch helper, which runs the work in the background and
 * logs failures as warnings instead of passing them on. Load timing depends on call order:
 * startLoadNotebook and notebookEditorCreated stamp times on the file, and notebookFullyLoaded
 * reports only when both stamps exist.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterListeners
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.lang.management.ManagementFactory
import java.util.concurrent.CancellationException

@Service
class JupyterFeatureCollectorManager  {

  fun collectWidgetUsed(virtualFile: VirtualFile, widget: String, source: WidgetScriptSource.Source?) = launch {
    // A null source records nothing and creates no collector.
    source ?: return@launch
    // Every caller for the same original file gets the same stored collector, so counts build up
    // across calls and editors.
    val collector = virtualFile.getOriginalVirtualFile().getOrCreateUserData(KEY) {
      JupyterEditorFeatureCollector()
    }
    collector.widgetUsed(WidgetsToCollectStatistic.parse(widget), source)
  }

  /**
   * Unlike the other collectors, this one is not wrapped in launch, so it runs on the caller's
   * thread and any exception reaches the caller.
   */
  fun collectWidgetError(virtualFile: VirtualFile, widget: String) {
    val collector = virtualFile.getOriginalVirtualFile().getOrCreateUserData(KEY) {
      JupyterEditorFeatureCollector()
    }
    collector.widgetError(WidgetsToCollectStatistic.parse(widget))
  }

  fun collectOutputTypes(editor: Editor, result: ArrayList<NotebookOutputDataKey>) = launch {
    // An editor without a virtual file records nothing.
    val virtualFile = editor.virtualFile?.getOriginalVirtualFile() ?: return@launch
    val collector = virtualFile.getOrCreateUserData(KEY) {
      JupyterEditorFeatureCollector()
    }
    // Each key is counted separately, so repeated keys are counted once per occurrence.
    result.forEach { collector.outputAdded(it.statisticKey) }
  }


  fun collectNoteInfo(notebook: JupyterNotebook) = launch {
    val version = notebook.version
    // Integer division of the JSON string length in characters; 3000 characters gives 2.
    val size = notebook.json.toString().length / 1024
    val cellCount = notebook.cellsCount()
    val cells = notebook.computeCells()
    // Cell types missing from this map are reported as 0 below.
    val cellTypeCount = cells.groupingBy { it.cellType }.eachCount()
    // A cell counts as tagged whenever its metadata has a "tags" node, whatever that node holds.
    val cellWithTags = cells.count { it.metadata.getJsonNode("tags") != null }
    JupyterFeaturesCollector.notebookOpened(
      version = version.toString(),
      sizeInBytes = size,
      cellCount = cellCount,
      codeCellCount = cellTypeCount[JupyterCellType.CODE] ?: 0,
      markdownCellCount = cellTypeCount[JupyterCellType.MARKDOWN] ?: 0,
      sqlCellCount = cellTypeCount[JupyterCellType.SQL] ?: 0,
      dataWranglerCount = cellTypeCount[JupyterCellType.DATA_WRANGLER] ?: 0,
      visualizationCellCount = cellTypeCount[JupyterCellType.VISUALIZATION] ?: 0,
      datasetInputCellCount = cellTypeCount[JupyterCellType.DATA_INPUT] ?: 0,
      cellWithTagsCount = cellWithTags,
    )
  }

  /**
   * A CancellationException is rethrown so that coroutine cancellation still works; any other
   * Throwable is only logged.
   */
  private fun launch(body: suspend () -> Unit) {
    launchBackground {
      try {
        body()
      }
      catch (e: CancellationException) {
        //cancelled
        throw e
      }
      catch (t: Throwable) {
        thisLogger().warn(t)
      }
    }
  }

  fun startLoadNotebook(file: VirtualFile) {
    val originalFile = file.getOriginalVirtualFile()
    // notebookFullyLoaded needs this stamp and reports nothing if it is missing.
    originalFile.putUserData(START_LOAD_NOTEBOOK_KEY, System.currentTimeMillis())
    launch(JupyterFeatureCollectorManagerStartLoadNotebookClosure(originalFile))
  }

  fun notebookEditorCreated(editor: EditorImpl) {
    editor.virtualFile?.getOriginalVirtualFile()?.let { virtualFile ->
      virtualFile.putUserData(EDITOR_IS_LOADED_KEY, System.currentTimeMillis())
    }
  }

  fun notebookFullyLoaded(editor: EditorImpl) {
    editor.virtualFile?.getOriginalVirtualFile()?.let { virtualFile ->
      val startLoadMs = virtualFile.getUserData(START_LOAD_NOTEBOOK_KEY) ?: return@let
      val editorLoadedMs = virtualFile.getUserData(EDITOR_IS_LOADED_KEY) ?: return@let
      val endLoadMs = System.currentTimeMillis()
      // The end time is taken here, before the background work starts, so the launch delay is not
      // part of the measured time.
      launch(JupyterFeatureCollectorManagerNotebookFullyLoadedClosure(endLoadMs, startLoadMs, editorLoadedMs, virtualFile))
    }
  }

  fun collectFileDownLoadFromCef(totalBytes: Long) = JupyterFeaturesCollector.collectFileDownLoadFromCef(totalBytes)

  fun subscribeCollectOutputs(listeners: JupyterListeners) {
    listeners.cellExecutionListeners.addListener(JupyterFeatureCollectorManagerSubscribeCollectOutputsClosure())
  }

  companion object {
    /**
     * Used heap in kilobytes by integer division; 2,097,152 bytes gives 2048.
     */
    internal fun calculateMemoryUsage(): Long {
      val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
      return heap.used / 1024
    }

    fun getInstance(): JupyterFeatureCollectorManager = service()

    /**
     * Shared with code outside this class, which reads the same per-file collector through this
     * key.
     */
    internal val KEY: Key<JupyterEditorFeatureCollector> = Key("JupyterEditorFeatureCollector")
    private val START_LOAD_NOTEBOOK_KEY = Key<Long>("START_LOAD_NOTEBOOK_KEY")
    internal val START_LOAD_NOTEBOOK_MEMORY_KEY = Key<Long>("START_LOAD_NOTEBOOK_USED_MEMORY_MB")
    private val EDITOR_IS_LOADED_KEY = Key<Long>("EDITOR_IS_LOADED_KEY")
  }
}
