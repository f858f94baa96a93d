// Stand-in for the Python plug-in's helpers that build Python command lines for a run target.
package com.jetbrains.python.run

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.function.Function

object PythonScripts {
  /** On the local target the project's and modules' folders are already where the interpreter sees them. */
  @JvmStatic
  fun ensureProjectSdkAndModuleDirsAreOnTarget(request: TargetEnvironmentRequest, project: Project, vararg modules: Module) {}

  /** The values joined with the platform's path-list separator. */
  @JvmStatic
  fun joinToPathValue(values: List<Function<TargetEnvironment, String>>, platform: TargetPlatform): Function<TargetEnvironment, String> =
    Function { environment -> values.joinToString(platform.pathSeparator) { it.apply(environment) } }
}

/** Puts the helper folders on the run's PYTHONPATH. */
fun PythonModuleExecution.applyHelperPackageToPythonPath(helperPackages: List<String>, helpersAwareTargetRequest: HelpersAwareTargetEnvironmentRequest) {
  pythonPath.addAll(helperPackages.map { TargetEnvironmentFunctions.getTargetEnvironmentValueForLocalPath(Path.of(it)) })
}

/** `python [interpreterParameters] -m module parameters`, with the run's environment and PYTHONPATH resolved on [targetEnvironment]. */
fun PythonModuleExecution.buildTargetedCommandLine(
  targetEnvironment: TargetEnvironment,
  sdk: Sdk?,
  interpreterParameters: List<String>,
  isUsePty: Boolean,
): TargetedCommandLine {
  val exe = sdk?.homePath ?: error("no Python SDK to run ${moduleName}")
  val environment = envs.mapValuesTo(linkedMapOf()) { (_, value) -> value.apply(targetEnvironment) }
  if (pythonPath.isNotEmpty()) {
    val separator = targetEnvironment.request.targetPlatform.pathSeparator
    environment["PYTHONPATH"] = (pythonPath.map { it.apply(targetEnvironment) } + listOfNotNull(environment["PYTHONPATH"]))
      .filter { it.isNotEmpty() }.joinToString(separator)
  }
  environment["PYTHONPATH"] = com.jetbrains.python.sdk.pythonPathWithStandInPackages(environment["PYTHONPATH"])
  val parameters = interpreterParameters + listOfNotNull(moduleName?.let { "-m" }, moduleName) + parameters.map { it.apply(targetEnvironment) }
  return TargetedCommandLine(exe, parameters, environment, workingDir?.apply(targetEnvironment), StandardCharsets.UTF_8)
}
