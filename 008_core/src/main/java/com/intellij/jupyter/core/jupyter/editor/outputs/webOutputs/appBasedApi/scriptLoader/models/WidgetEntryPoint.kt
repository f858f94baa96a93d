/*
 * Pairs an entry-point URI with a widget folder name.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

data class WidgetEntryPoint(
  val uri: String,
  val widgetFolderName: String
)
