// Stand-in for the host Python plug-in's parser definition: Python PSI files (PyFileImpl) of Python and its dialects.
package com.jetbrains.python

import com.intellij.lang.ParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.impl.PyFileImpl

class PythonParserDefinition : ParserDefinition {
  /** The file is of the Python language (or dialect) the view provider was asked for last. */
  override fun createFile(viewProvider: FileViewProvider): PsiFile =
    PyFileImpl(viewProvider, viewProvider.languages.lastOrNull { it.isKindOf(PythonLanguage.INSTANCE) } ?: PythonLanguage.INSTANCE)
}
