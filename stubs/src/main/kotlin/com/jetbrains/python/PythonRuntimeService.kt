// Stand-in for the Python plug-in's runtime service: whether a file is the editor of a Python (pydev) console.
package com.jetbrains.python

import com.intellij.psi.PsiFile
import com.jetbrains.python.console.PydevConsoleRunnerUtil

open class PythonRuntimeService {
  open fun isInPydevConsole(file: PsiFile): Boolean = PydevConsoleRunnerUtil.isConsoleView(file.virtualFile)

  companion object {
    private val instance = PythonRuntimeService()
    @JvmStatic fun getInstance(): PythonRuntimeService = instance
  }
}
