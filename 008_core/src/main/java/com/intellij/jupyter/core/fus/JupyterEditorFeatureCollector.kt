/*
 * Forwards usage statistics to the JupyterFeaturesCollector companion functions, reporting each
 * output type, each widget-and-source pair and each failing widget only the first time one
 * instance sees it. The three sets hold that seen state, so repeats are suppressed only while the
 * same instance is reused.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector.Companion.registryOutputType
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector.Companion.widgetIsLoaded
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector.Companion.widgetLoadError
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType

internal class JupyterEditorFeatureCollector {
  private val usedOutputTypes = mutableSetOf<NotebookOutputKeyType>()
  /**
   * Keyed by widget and source together, so one widget loaded from two different sources is
   * reported twice.
   */
  private val resolvedWidgets = mutableSetOf<Pair<WidgetsToCollectStatistic, WidgetScriptSource.Source>>()
  /**
   * Keyed by widget alone, so errors are reported once per widget regardless of source.
   */
  private val errorWidgets = mutableSetOf<WidgetsToCollectStatistic>()

  fun outputAdded(type: NotebookOutputKeyType) {
    if (usedOutputTypes.contains(type)) return
    usedOutputTypes.add(type)
    registryOutputType(type)
  }

  fun widgetUsed(widget: WidgetsToCollectStatistic, source: WidgetScriptSource.Source) {
    val normalized = widget to source
    if (resolvedWidgets.contains(normalized)) return
    resolvedWidgets.add(normalized)
    widgetIsLoaded(widget, source)
  }

  fun widgetError(widget: WidgetsToCollectStatistic) {
    if (errorWidgets.contains(widget)) return
    errorWidgets.add(widget)
    widgetLoadError(widget)
  }
}
