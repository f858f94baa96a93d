// Stand-in for the Python plug-in's base of completion contributors that complete from a running interpreter; subclasses name the runtime and the retrieval service.
package com.jetbrains.python.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.state.PyRuntime

abstract class AbstractRuntimeCompletionContributor : CompletionContributor() {
  abstract fun getRuntimeEnvService(project: Project): PyRuntime

  abstract fun getCompletionRetrievalService(project: Project): PyRuntimeCompletionRetrievalService
}
