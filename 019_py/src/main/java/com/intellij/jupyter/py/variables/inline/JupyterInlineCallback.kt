/*
 * Receives a frame's variable list and its ScopeOwner through a single frameChanged call.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

interface JupyterInlineCallback {
  fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner)
}
