// Stand-in for the host Python plug-in's language.
package com.jetbrains.python

import com.intellij.lang.Language

open class PythonLanguage protected constructor() : Language("Python") {
  companion object {
    private val instance = PythonLanguage()

    @JvmStatic fun getInstance(): PythonLanguage = instance
  }
}
