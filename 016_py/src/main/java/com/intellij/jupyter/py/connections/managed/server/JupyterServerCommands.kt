/*
 * Prepares command-line parameters for a managed Jupyter server. extractRunParams turns the
 * configured argv into tokens. mergeContradictoryParameters wraps per-token functions so that the
 * first wrapper applied evaluates all of them once through sanitizeParameters, which replaces each
 * earlier token that collides with a later one by a marker. searchCmdArgValue reads the value of
 * the last matching option. Options collide when their group numbers from
 * getJupyterNotebookCollidingGroup have equal absolute values; a positive number means the
 * overridden option's separate value token is dropped too.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.execution.wsl.target.WslTargetEnvironmentConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.math.abs

private val LOG = logger<JupyterCommand>()

// Marker that replaces parameters overridden by a later colliding parameter
private const val TAG_CANARY_PARAMETER = "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95"

private val Sdk.wslTargetConfiguration: WslTargetEnvironmentConfiguration?
  get() = (sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration as? WslTargetEnvironmentConfiguration

/**
 * IP address of the WSL associated with the Python SDK.
 */
val Sdk.wslIpAddress: String?
  get() = wslTargetConfiguration?.distribution?.wslIpAddress?.hostAddress

/**
 * Converts a notebook server command line to a set of Jupyter server parameters by removing the initial `notebook` or `jupyter` token if present.
 */
fun extractRunParams(settings: JupyterManagedServerConfig): List<String> {
  val originalParams = ProgramParametersConfigurator.expandMacrosAndParseParameters(settings.argv)
  // An empty list has a null first token and is returned unchanged.
  val parametersWithoutStart = when (originalParams.firstOrNull()) {
    in setOf("notebook", "jupyter") -> originalParams.drop(1)
    else -> originalParams
  }
  return parametersWithoutStart
}

@VisibleForTesting
fun mergeContradictoryParameters(suspectedParameterFns: List<Function<TargetEnvironment, String>>): List<Function<TargetEnvironment, String>> {
  // Holds the merged list shared by all wrappers; it is null until the first apply.
  val resolvedParameterFnsRef: AtomicReference<List<String>?> = AtomicReference(null)
  return suspectedParameterFns.indices.map { index -> object : Function<TargetEnvironment, String> {
    override fun apply(targetEnvironment: TargetEnvironment): String {
      val visitedParameters = ArrayList<String>()
      // compareAndExchange returns null only to the caller that installs its fresh list, which
      // then fills that same list; every other call gets the installed list, so a later
      // environment is never evaluated again.
      val resolvedParameters: List<String> = resolvedParameterFnsRef.compareAndExchange(null, visitedParameters) ?:
        sanitizeParameters(targetEnvironment, suspectedParameterFns, visitedParameters)
      // sanitizeParameters appends exactly one entry per input function, so index stays aligned,
      // and an overridden entry returns the marker.
      return resolvedParameters[index]
    }

    override fun toString(): String =
      "[mergeContradictoryParameters] ${suspectedParameterFns[index]}"
  } }
}

@VisibleForTesting
fun searchCmdArgValue(parameters: List<String>, arg: String): String? {
  val group = getJupyterNotebookCollidingGroup(arg)
  // A grouped option matches any alias: arg "--port" on
  // ["--port","8888","--NotebookApp.port=9000"] finds index 2 and returns "9000".
  val idx = if (group != null) parameters.indexOfLast { getJupyterNotebookCollidingGroup(it) == group }
  else parameters.indexOfLast { it == arg }
  return when {
    idx < 0 -> null
    parameters[idx].contains('=') -> parameters[idx].substringAfter('=')
    // Otherwise the value is the following token; an option that is the final token yields null.
    idx + 1 < parameters.size -> parameters[idx + 1]
    else -> null
  }
}

private fun sanitizeParameters(
  targetEnvironment: TargetEnvironment,
  suspectedParameterFns: List<Function<TargetEnvironment, String>>,
  sanitizedParameters: MutableList<String>,
): List<String> {
  for (newParameterFn in suspectedParameterFns) {
    val newParam = newParameterFn.apply(targetEnvironment)

    if (newParam != TAG_CANARY_PARAMETER) {
      sanitizedParameters.indices.forEach { idx ->
        val oldParam = sanitizedParameters[idx]

        if (oldParam != TAG_CANARY_PARAMETER) {
          val argCollisionGroup = argumentsCollisionGroup(oldParam, newParam)
          // Example: ["--port","8888"] followed by "--port=9999" marks both earlier entries,
          // giving [marker, marker, "--port=9999"]; "--debug" (-1) after "--log-level" (+1)
          // collides as well.
          if (argCollisionGroup != 0) {
            // remove old parameter from list
            sanitizedParameters[idx] = TAG_CANARY_PARAMETER

            // if it is an arg with a separate value, we also have to remove the second part of the argument
            if (argCollisionGroup > 0 && !oldParam.contains('=') && idx + 1 < sanitizedParameters.size) {
              sanitizedParameters[idx + 1] = TAG_CANARY_PARAMETER
            }
          }
        }
      }
    }

    sanitizedParameters.add(newParam)
  }

  return sanitizedParameters
}

private fun argumentsCollisionGroup(leftArg: String, rightArg: String): Int {
  val leftGroup = getJupyterNotebookCollidingGroup(leftArg) ?: return 0
  val rightGroup = getJupyterNotebookCollidingGroup(rightArg) ?: return 0
  // Returns the earlier option's sign so the caller knows whether that option owns a separate
  // value token.
  return if (abs(leftGroup) == abs(rightGroup)) leftGroup else 0
}

private fun getJupyterNotebookCollidingGroup(arg: String): Int? {
  return when {
    arg.isCmdArgWithPrefix("--NotebookApp.log_level") -> +1
    arg.isCmdArgWithPrefix("--log-level") -> +1
    arg.isCmdArgWithPrefix("--debug") -> -1
    arg.isCmdArgWithPrefix("--KernelApp.log-level") -> +2
    arg.isCmdArgWithPrefix("--notebook-dir") -> +3
    arg.isCmdArgWithPrefix("--no-browser") -> -4
    arg.isCmdArgWithPrefix("--port") -> +5
    arg.isCmdArgWithPrefix("--NotebookApp.port") -> +5
    arg.isCmdArgWithPrefix("--ip") -> +6
    arg.isCmdArgWithPrefix("--NotebookApp.ip") -> +6
    else -> null
  }
}

/**
 * Matches the option exactly or followed by '=', so "--port=1" matches but "--portal" does not.
 */
private fun String.isCmdArgWithPrefix(prefix: String): Boolean =
  startsWith(prefix) && (length == prefix.length || get(prefix.length) == '=')
