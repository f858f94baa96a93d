package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunConfigurationStartHistory
import kotlinx.coroutines.CoroutineScope

/**
 * Starts the execution's run configuration with the default Run executor and the runner
 * registered for it.
 */
internal class JupyterExecutionEnsureInitializedClosure2(
    private val execution: JupyterExecution,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        // Fails with a NullPointerException when no runner is registered for the Run executor and
        // this configuration.
        val runner = ProgramRunner.getRunner(executor.id, execution.runConfSettings.configuration)!!
        val env = ExecutionEnvironmentBuilder(execution.project, executor)
            .runnerAndSettings(runner, execution.runConfSettings)
            .build()
        // registers the configuration in the run start history
        RunConfigurationStartHistory.getInstance(execution.project).register(execution.runConfSettings)
        // The environment is built and the configuration recorded in the start history before the
        // runner starts it.
        runner.execute(env)
    }
}
