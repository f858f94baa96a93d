/*
 * Data passed to theme listeners: the editor, its kernel session if any, a dark flag, and whether
 * the color scheme changed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.editor.Editor

class JupyterThemeChangedEvent(
  val editor: Editor,
  val session: JupyterNotebookSession?,
  val isDarcula: Boolean,
  val wasColorSchemeChanged: Boolean,
)
