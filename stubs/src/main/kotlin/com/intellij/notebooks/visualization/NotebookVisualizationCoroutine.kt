// Stand-in for the host's coroutine scope of notebook editors, with a helper to run work on the UI thread.
package com.intellij.notebooks.visualization

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NotebookVisualizationCoroutine {
  object Utils {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.EDT, block = block)
  }
}
