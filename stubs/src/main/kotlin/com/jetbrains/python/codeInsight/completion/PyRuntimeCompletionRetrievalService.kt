// Stand-in for the host Python plug-in's source of completions from a running interpreter.
package com.jetbrains.python.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionParameters

interface PyRuntimeCompletionRetrievalService {
  fun canComplete(parameters: CompletionParameters): Boolean
}
