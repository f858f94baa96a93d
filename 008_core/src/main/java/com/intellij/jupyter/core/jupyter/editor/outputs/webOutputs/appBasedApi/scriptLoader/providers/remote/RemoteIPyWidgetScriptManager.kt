package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.BaseIPyWidgetScriptManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterHttpClient
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterScriptUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicProperty
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.await
import java.nio.file.Paths

class RemoteIPyWidgetScriptManager(session: JupyterNotebookSession) : BaseIPyWidgetScriptManager(session) {
  private var cachedWidgetEntryPoints: List<WidgetEntryPoint>? = null
  private var code: String? = null

  override fun dispose() {}

  override fun onKernelRestarted() {
    // Clearing the cache makes the next request rerun the script against the restarted kernel.
    cachedWidgetEntryPoints = null
    super.onKernelRestarted()
  }

  override val baseUrl: String get() = getNbExtensionsParentPath()

  /**
   * The server URI is used both as the base URL and as the parent of the nbextensions path.
   */
  override fun getNbExtensionsParentPath(): String = session.connectionParameters.uri.toString()

  override suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint> {
    // The result is computed once per kernel lifetime; an empty list is cached too, so a failed
    // lookup is not retried until the kernel restarts.
    if (cachedWidgetEntryPoints == null) {
      cachedWidgetEntryPoints = getWidgetEntryPointsImpl()
    }

    return cachedWidgetEntryPoints ?: emptyList()
  }

  private suspend fun getWidgetEntryPointsImpl(): List<WidgetEntryPoint> {
    if (!isPythonKernelConnection()) return emptyList()
    session.kernelClient
    val code = getCodeToExecute()
    val messageIdProperty = AtomicProperty<JupyterMessageId?>(null)

    val resultPromise = AsyncPromise<List<WidgetEntryPoint>>()

    val log = Logger.getInstance(RemoteIPyWidgetScriptManager::class.java)
    log.info("Start wait kernel widget points")
    session.execute(code, { msMessageId -> messageIdProperty.set(msMessageId) }, listOf(object : JupyterExecutionCallbackAdapter() {
      override fun onUpdateOutput(message: JupyterMessage) {
        val page = JupyterOutputsBase.fromMessage(message) ?: return
        val widgetPoints = parseOutputs(listOf(page))
        // Only the first output that maps to a JupyterOutput decides the result; later outputs try
        // to set an already completed promise.
        resultPromise.setResult(widgetPoints)
      }

      override fun onStatus(message: JupyterStatusMessage) {
        // Idle comes after every output of the run, so a run that ended, or was aborted, without one
        // has no entry points.
        if (message.executionState == JupyterExecutionState.IDLE) resultPromise.setResult(emptyList())
      }
    }), true)


    // Suspends until some output arrives or the run ends.
    val await = resultPromise.await()
    log.info("Receive await kernel widget points ${await.joinToString(",") { it.uri }}")
    return await
  }

  private fun parseOutputs(outputPages: List<JupyterOutput>): List<WidgetEntryPoint> {
    if (outputPages.isEmpty()) {
      Logger.getInstance(RemoteIPyWidgetScriptManager::class.java).info("Unable to get widget entry points, no outputs after running the code")
      return emptyList()
    }

    val firstMessage = outputPages[0]
    if (firstMessage !is JupyterStreamOutput) {
      Logger.getInstance(RemoteIPyWidgetScriptManager::class.java).info("Unable to get widget entry points, no stream/stdout outputs after running the code")
      return emptyList()
    }

    try {
      // expected result: "['multiselect/static/widget_multiselect.js', 'selection/static/widget_selection.js', 'selectioncontainer/static/widget_selectioncontainer.js', 'slider/static/widget_slider.js', 'superslider/static/widget.js']"
      // The printed value might also be nested lists:
      // "[['rec_pwm/static/widget_rec_pwm.js'], ['rec_select/static/widget_rec_select.js'],
      // ['ui_tabs/static/widget_ui_tabs.js']]"
      val widgetPaths: MutableList<String> = mutableListOf()
      // Each stream text line is unescaped, then stripped of all brackets and split on
      // commas, so nested lists flatten into one list of quoted paths.
      for (line in firstMessage.text) {
        // Doubled backslashes collapse to one, and then every backslash becomes a forward slash,
        // so Windows-style paths printed by the kernel end up as URL paths.
        val widgetPath = line.trim().replace("""\\""", """\""").replace("""\""", "/")
          // Remove brackets, including those of nested lists
          .replace("[", "").replace("]", "").split(",")

        widgetPaths.addAll(widgetPath)
      }

      val preparedResults = widgetPaths.map { JupyterScriptUtils.trimQuotes(it) }

      return preparedResults.map { uri ->
        // Insert the real host into the url to ensure we can resolve it
        val finalizedUrl = "${getNbExtensionsParentPath().removeSuffix("/")}/nbextensions/${uri.removePrefix("/")}"

        // Parse out the uri path. Assumes the path is of the form /xyz/abc.js
        val path = Paths.get(uri)

        // Parse out the parent directory, because we use it to resolve relative imports
        // of dependencies.
        val localDependencyRoot = path.parent?.toString()?.replace("\\", "/") ?: ""

        // For an uri of "slider/static/widget_slider.js", the entry point URL is
        // "<server>/nbextensions/slider/static/widget_slider.js" and the dependency root is
        // "slider/static".
        WidgetEntryPoint(finalizedUrl, localDependencyRoot)
      }
    }
    catch (ex: Exception) {
      // Any parse failure yields an empty list rather than an error, and the raw output is logged
      // for inspection.
      Logger.getInstance(RemoteIPyWidgetScriptManager::class.java).warn("Failed to parse output to get list of IPyWidgets, output is " + firstMessage.text, ex)
      return emptyList()
    }
  }

  override fun getWidgetScriptSource(uri: String): String {
    return JupyterHttpClient.downloadFile(uri)
  }

  private fun getCodeToExecute(): String {
    if (code == null) {
      // The script text is read once and kept; the call below throws if the resource is missing.
      code = javaClass.getResourceAsStream("/scripts/printJupyWidgetEntryPoints.py")?.reader()?.readText()
    }

    return code!!
  }

  private fun isPythonKernelConnection(): Boolean {
    return true
  }
}
