package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/**
 * The language of a Python notebook's code cells: Python, as the notebook's dialect of it.
 */
object JupyterPyDialect : Language(PythonLanguage.getInstance(), "JupyterPython")
