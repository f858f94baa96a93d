/*
 * Gives each Jupyter viewer one shared step after rediff: install the Jupyter line number
 * converter and make the gutter show its right free-painter area with a painted background.
 */
@file:JvmName("JupyterDiffViewersKt")

package com.intellij.jupyter.diff.util

import com.intellij.jupyter.core.editor.JupyterLineNumberConverterSetter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterFreePainterAreaState

fun paintEditor(editor: EditorEx) {
  JupyterLineNumberConverterSetter.instance.setConverterToEditor(editor)

  val gutterComponent = editor.getGutterComponentEx()
  gutterComponent.setRightFreePaintersAreaState(EditorGutterFreePainterAreaState.SHOW)
  gutterComponent.setPaintBackground(true)
  gutterComponent.revalidate()
}
