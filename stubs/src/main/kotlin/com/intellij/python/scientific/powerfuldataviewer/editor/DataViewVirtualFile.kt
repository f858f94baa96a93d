// Stand-in for the host Python data viewer's file that shows a value of a frame in an editor tab: holds the value's name, its frame and where it came from.
package com.intellij.python.scientific.powerfuldataviewer.editor

import com.intellij.openapi.editor.Editor
import com.intellij.scientific.tables.api.OutputPsiExpression
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.python.debugger.PyFrameAccessor

class DataViewVirtualFile(
  val sourceEditor: Editor?,
  val sourceCellLines: IntRange?,
  val valueName: String,
  val frameAccessor: PyFrameAccessor,
  val initialColumnExpression: OutputPsiExpression?,
) : LightVirtualFile(valueName)
