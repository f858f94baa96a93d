/*
 * A standalone debugger variables view for one stack frame, disposed together with the parent
 * disposable given to it; callers refresh its contents through updateVariableView, which rebuilds
 * the view.
 */
package com.intellij.jupyter.py.environment

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView

class JupyterStandaloneVariablesView(
  project: Project,
  editorsProvider: XDebuggerEditorsProvider,
  stackFrame: XStackFrame,
  parentDisposable: Disposable
) : XStandaloneVariablesView(project, editorsProvider, stackFrame) {

  init {
    Disposer.register(parentDisposable, this)
  }

  fun updateVariableView() {
    rebuildView()
  }
}
