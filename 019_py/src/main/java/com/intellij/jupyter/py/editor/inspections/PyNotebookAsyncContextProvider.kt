/*
 * Treats a Python file as an implicit async context when its virtual file is a backed notebook, so
 * top-level code in notebook cells is checked as async-capable.
 */
package com.intellij.jupyter.py.editor.inspections

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.validation.PyImplicitAsyncContextProvider

internal class PyNotebookAsyncContextProvider : PyImplicitAsyncContextProvider {
  override fun isImplicitAsyncContext(scopeOwner: ScopeOwner): Boolean {
    return scopeOwner is PyFile && BackedNotebookVirtualFile.isBacked(scopeOwner.virtualFile)
  }
}
