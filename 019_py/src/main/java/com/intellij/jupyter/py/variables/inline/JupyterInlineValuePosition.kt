package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebuggerUtilImpl

/**
 * Points at the start of the file, line 0 and offset 0, rather than at a specific value, so
 * navigation opens the file at its top.
 */
class JupyterInlineValuePosition(private val virtualFile : VirtualFile) : XSourcePosition {
  override fun getLine(): Int {
    return 0
  }

  override fun getOffset(): Int {
    return 0
  }

  override fun getFile(): VirtualFile {
    return virtualFile
  }

  override fun createNavigatable(project: Project) : Navigatable {
    return XDebuggerUtilImpl.createNavigatable(project, this)
  }
}
