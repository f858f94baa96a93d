/*
 * Discovers the IPyWidget entry-point scripts of a remote Jupyter server by running a bundled
 * Python script in the kernel and parsing its stdout into URLs under the server's nbextensions
 * path. getWidgetEntryPoints caches the parsed list until onKernelRestarted clears it, so the
 * script runs once per kernel session. The execution callbacks complete a promise either with the
 * parsed first output or with an empty list when the kernel reports idle. Script sources are then
 * fetched over HTTP by the returned URIs.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.BaseIPyWidgetScriptManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterHttpClient
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterScriptUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicProperty
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.await
import java.nio.file.Paths

class RemoteIPyWidgetScriptManager(session: JupyterNotebookSession) : BaseIPyWidgetScriptManager(session) {
  /**
   * Loaded lazily from the classpath on the first getCodeToExecute call and reused after that.
   */
  private var code: String? = null
  /**
   * Null means not yet computed; an empty list is a cached result and does not trigger another
   * run.
   */
  private var cachedWidgetEntryPoints: List<WidgetEntryPoint>? = null

  override fun dispose() {
  }

  /**
   * Same string as nbExtensionsParentPath, the server's connection URI.
   */
  override val baseUrl: String
    get() = nbExtensionsParentPath

  override fun onKernelRestarted() {
    // Cleared before delegating so the next getWidgetEntryPoints call reruns the script against
    // the restarted kernel.
    cachedWidgetEntryPoints = null
    super.onKernelRestarted()
  }

  override val nbExtensionsParentPath: String
    get() = session.jupyterServer.connectionParameters.uri.toString()

  override suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint> {
    if (cachedWidgetEntryPoints == null) {
      // getWidgetEntryPointsImpl never returns null, so after this the cache stays filled until a
      // restart.
      cachedWidgetEntryPoints = getWidgetEntryPointsImpl()
    }
    return cachedWidgetEntryPoints ?: listOf()
  }

  private suspend fun getWidgetEntryPointsImpl(): List<WidgetEntryPoint> {
    if (!isPythonKernelConnection()) {
      return listOf()
    }

    session.getKernelClient()

    val jsCodeWithNbEntryPoints = getCodeToExecute()
    val expectedMessageId = AtomicProperty<String?>(null)
    val resultPromise: AsyncPromise<List<WidgetEntryPoint>> = AsyncPromise()
    thisLogger().info("Start wait kernel widget points")
    val callbacks = listOf(object : JupyterExecutionCallbackAdapter() {
      override fun onUpdateOutput(message: JupyterMessage) {
        val output = JupyterOutputsBase.fromMessage(message) ?: return
        // The single output is wrapped in a one-element list, so parseOutputs only ever looks at
        // this message's output.
        val outputs = parseOutputs(listOf(output))
        resultPromise.setResult(outputs)
      }

      override fun onStatus(message: JupyterStatusMessage) {
        // Idle comes after every output of the run, so a run that ended, or was aborted, without one
        // has no entry points.
        if (message.executionState == JupyterExecutionState.IDLE) resultPromise.setResult(emptyList())
      }
    })

    session.execute(jsCodeWithNbEntryPoints, RemoteIPyWidgetScriptManagerGetWidgetEntryPointsImplClosure3(expectedMessageId), callbacks, true)
    // Suspends until a parsable output arrives or the run ends, and no timeout is applied here.
    val results = resultPromise.await()
    thisLogger().info("Receive await kernel widget points ${results.joinToString(",") { it.uri }}")
    return results
  }

  private fun parseOutputs(outputs: List<JupyterOutput>): List<WidgetEntryPoint> {
    if (outputs.isEmpty()) {
      thisLogger().info("Unable to get widget entry points, no outputs after running the code")
      return listOf()
    }

    // Only the first output counts, and it must be a stream output to be parsed.
    val preparedOutput = outputs[0]
    if (preparedOutput !is JupyterStreamOutput) {
      thisLogger().info("Unable to get widget entry points, no stream/stdout outputs after running the code")
      return listOf()
    }

    return try {
      // Example: the stdout line ["widgets\\ext.js", "a/b.js"] has its doubled backslashes
      // collapsed, is then turned into forward slashes, has its brackets stripped and is split on
      // commas, after which quotes are trimmed from each piece.
      val uriList = preparedOutput.text
        .flatMap { it.trim().replace("\\\\", "\\").replace("\\", "/").trim('[', ']').split(",") }
        .map { JupyterScriptUtils.trimQuotes(it) }
        .map {
          // With base URI B and entry "/a/b.js", the URL becomes B/nbextensions/a/b.js, and a
          // trailing or leading slash on either side is not doubled.
          val finalUrl = "${nbExtensionsParentPath.removeSuffix("/")}/nbextensions/${it.removePrefix("/")}"
          // Parent of "a/b.js" gives "a". A bare file name has no parent, so its path is "".
          val path = Paths.get(it).parent?.toString()?.replace("\\", "/") ?: ""
          WidgetEntryPoint(finalUrl, path)
        }
      uriList
    } catch (ex: Exception) {
      thisLogger().warn("Failed to parse output to get list of IPyWidgets, output is ${preparedOutput.text}", ex)
      listOf()
    }
  }

  override fun getWidgetScriptSource(uri: String): String {
    // Blocks the calling thread for the duration of the HTTP download.
    return JupyterHttpClient.downloadFile(uri)
  }

  private fun getCodeToExecute(): String {
    if (code == null) {
      // Evaluates to null when the resource is absent from the classpath.
      code = javaClass.getResourceAsStream("/scripts/printJupyWidgetEntryPoints.py")?.bufferedReader()?.readText()
    }

    return code!!
  }

  private fun isPythonKernelConnection(): Boolean {
    return true
  }
}
