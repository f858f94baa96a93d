// Stand-in for the host's helper that shows a started run in the Run tool window: here, the descriptor of the run.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.RunContentDescriptor

fun showRunContent(executionResult: ExecutionResult?, environment: ExecutionEnvironment): RunContentDescriptor? =
  executionResult?.let { RunContentDescriptor(it.processHandler, environment.runProfile.name) }
