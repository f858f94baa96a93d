// Stand-in for the host Python debugger's helpers that apply user type renderers to values.
package com.jetbrains.python.debugger.variablesview.usertyperenderers

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

/** The renderer the value's type renderer id names, if any. */
fun getTypeRenderer(value: PyDebugValue): PyUserNodeRenderer? {
  val id = value.typeRendererId ?: return null
  return PyUserTypeRenderersSettings.getInstance()?.renderers?.getOrNull(id.toIntOrNull() ?: return null)
}

/** Children of a value shown through a user renderer: the default children (the stand-in renders none itself). */
fun PyFrameAccessor.loadTypeRendererChildren(value: PyDebugValue, renderer: PyUserNodeRenderer): XValueChildrenList? =
  loadVariableDefaultView(value)
