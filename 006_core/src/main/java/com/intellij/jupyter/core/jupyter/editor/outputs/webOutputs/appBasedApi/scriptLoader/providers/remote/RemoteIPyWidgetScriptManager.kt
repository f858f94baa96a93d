/*
 * Finds IPyWidget JavaScript entry points on a remote Jupyter server by running a bundled Python
 * script in the kernel and parsing what it prints. getWidgetEntryPoints caches the parsed list
 * until onKernelRestarted clears it. A failed or timed-out run gives an empty list, and that empty
 * list is cached too. Each printed path becomes a URL under the server's nbextensions folder plus
 * the path's parent directory, and widget sources are downloaded over HTTP from such URLs.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutput
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.BaseIPyWidgetScriptManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterHttpClient
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterScriptUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.diagnostic.thisLogger
import java.nio.file.Paths
import kotlin.time.Duration.Companion.seconds

class RemoteIPyWidgetScriptManager(session: JupyterNotebookSession) : BaseIPyWidgetScriptManager(session) {
  /**
   * Holds the script text, read from resources once and then reused.
   */
  private var code: String? = null
  /**
   * Null means the list has not been fetched yet; an empty list counts as a cached result and is
   * not fetched again before a kernel restart.
   */
  private var cachedWidgetEntryPoints: List<WidgetEntryPoint>? = null

  override fun dispose() {}

  override fun getBaseUrl(): String = getNbExtensionsParentPath()

  override fun onKernelRestarted() {
    // Clearing the cache makes the next request run the script again against the restarted kernel.
    cachedWidgetEntryPoints = null

    super.onKernelRestarted()
  }

  override fun getNbExtensionsParentPath(): String = session.jupyterServer.connectionParameters.uri.toString()

  override suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint> {
    if (cachedWidgetEntryPoints == null) {
      cachedWidgetEntryPoints = getWidgetEntryPointsImpl()
    }

    return cachedWidgetEntryPoints ?: emptyList()
  }

  private suspend fun getWidgetEntryPointsImpl(): List<WidgetEntryPoint> {
    if (!isPythonKernelConnection()) return emptyList()

    session.kernelClient
    val code = getCodeToExecute()

    thisLogger().debug("Start wait kernel widget points")

    val executionQueue = JupyterExecutionManager.getInstance(session.project, session.virtualFile)
    // The script runs at high priority with a 15-second limit; the Result holds either the parsed
    // list or the failure, and a failure is logged and turned into an empty list.
    val executionResult =
      executionQueue.submitCodeAndWaitOutput(code, JupyterTaskPriority.HIGH, timeout = 15.seconds).map {
        parseOutputs(it.outputs)
      }

    executionResult.onFailure { e ->
      thisLogger().warn("Failed to get widget points from kernel", e)
    }

    return executionResult
      .onSuccess {
        thisLogger().info("Receive await kernel widget points ${it.joinToString(",") { entryPoint -> entryPoint.uri }}")
      }
      .getOrDefault(emptyList())
  }

  private fun parseOutputs(outputs: List<JupyterOutput>): List<WidgetEntryPoint> {
    if (outputs.isEmpty()) {
      thisLogger().info("Unable to get widget entry points, no outputs after running the code")

      return emptyList()
    }

    // Only the first output is read, and any later outputs are ignored.
    val output = outputs[0]

    if (output !is JupyterStreamOutput) {
      thisLogger().info("Unable to get widget entry points, no stream/stdout outputs after running the code")

      return emptyList()
    }

    return try {
      // Each text chunk is trimmed, its doubled backslashes are collapsed, the remaining
      // backslashes become slashes, the outer brackets are stripped, and the rest is split on
      // commas; for example, ["a/x.js", "b/y.js"] gives two quoted items for trimQuotes.
      output.text
        .flatMap { s ->
          s
            .trim()
            .replace("\\\\", "\\") // Windows may send paths as C:\\\\File.js
            .replace(
              "\\",
              "/",
            ) // Windows may send paths as C:\Temp\tmphqttzlb4\notebook\static\nbextensions\ipydatagrid\experiments.js
            .trim('[', ']')
            .split(",")
        }
        .map { JupyterScriptUtils.trimQuotes(it) }
        .map { uri ->
          val url = "${getNbExtensionsParentPath().removeSuffix("/")}/nbextensions/${uri.removePrefix("/")}"
          val path = Paths.get(uri)

          WidgetEntryPoint(url, path.parent?.toString()?.replace("\\", "/") ?: "")
        }
    }
    catch (ex: Exception) {
      // Any exception, such as Paths.get rejecting a malformed item, drops the whole list and not
      // only the bad item.
      thisLogger().warn("Failed to parse output to get list of IPyWidgets, output is ${output.text}", ex)

      emptyList()
    }
  }

  override fun getWidgetScriptSource(uri: String): String {
    return JupyterHttpClient.downloadFile(uri)
  }

  private fun getCodeToExecute(): String {
    if (code == null) {
      // The script is read from the classpath on first use; if the resource is absent, code stays
      // null and the !! below throws.
      code = javaClass.getResourceAsStream("/scripts/printJupyWidgetEntryPoints.py")?.bufferedReader()?.readText()
    }

    return code!!
  }

  private fun isPythonKernelConnection(): Boolean {
    return true
  }
}
