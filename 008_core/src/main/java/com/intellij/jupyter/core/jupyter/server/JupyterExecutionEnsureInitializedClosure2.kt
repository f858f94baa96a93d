/*
 * Starts the execution's run configuration through the platform run machinery. It takes the
 * default Run executor, finds a runner for the configuration, builds an environment, records the
 * start in the run history and then executes it.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunConfigurationStartHistory
import kotlinx.coroutines.CoroutineScope

internal class JupyterExecutionEnsureInitializedClosure2(
  private val execution: JupyterExecution,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val executor = DefaultRunExecutor.getRunExecutorInstance()
    // The !! throws if no runner supports this configuration with the default executor.
    val runner = ProgramRunner.getRunner(executor.id, execution.runConfSettings.configuration)!!
    val environment = ExecutionEnvironmentBuilder(execution.project, executor).runnerAndSettings(runner, execution.runConfSettings).build()
    RunConfigurationStartHistory.getInstance(execution.project).register(execution.runConfSettings)
    runner.execute(environment)
  }
}
