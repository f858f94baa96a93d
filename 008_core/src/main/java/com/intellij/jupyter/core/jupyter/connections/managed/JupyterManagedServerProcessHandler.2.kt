package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.io.BaseOutputReader
import com.intellij.util.io.URLUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder
import java.io.IOException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Extends [KillableColoredProcessHandler] using [patterns][NOTEBOOK_CONNECTION_PATTERN] to match
 * location and [token][token] of the Jupyter Server.
 */
class JupyterManagedServerProcessHandler(
  targetEnvironment: TargetEnvironment,
  targetCommandLine: TargetedCommandLine,
  startupProgressIndicator: ProgressIndicator,

  /**
   * Called asynchronously once the server is reachable.
   */
  private val onServerInit : (handler: JupyterManagedServerProcessHandler) -> Unit = {},

  /**
   * Called asynchronously after servers stops for any reason.
   */
  private val onServerTerminated : (handler: JupyterManagedServerProcessHandler, event: ProcessEvent) -> Unit = { _, _ ->},

  /**
   * Called asynchronously after exception occurs.
   */
  private val onServerError : (e: Exception, handler: JupyterManagedServerProcessHandler) -> Unit = { _, _ -> },

  /**
   * Allows empty [serverPath]
   */
  private val allowNonLocalStorage: Boolean = false,
) : KillableColoredProcessHandler(
  targetEnvironment.createProcess(targetCommandLine, startupProgressIndicator),
  targetCommandLine.getCommandPresentation(targetEnvironment),
) {
  @Volatile
  var location: URI? = null
    private set

  @Volatile
  var token: String? = null
    private set

  @Volatile
  var serverPath: String? = null
    private set

  private val STDERR_DATA_MAX_CAPACITY = 8192
  private val stderrData: StringBuilder = StringBuilder()

  private val serverInitLatch = CountDownLatch(1)

  init {
    addProcessListener(JupyterManagedServerProcessHandlerClosure4())
  }

  /**
   * Blocks non-dispatch thread while the server is initializing
   * @throws JupyterProcessException
   * @throws InterruptedException
   */
  private fun initJupyterServer() {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    // Polls every 500 ms instead of waiting forever, so a process that dies before printing its
    // URL ends the wait with InterruptedException.
    while (!serverInitLatch.await(500, TimeUnit.MILLISECONDS)) {
      if ((isProcessTerminating() || isProcessTerminated())) {
        throw InterruptedException()
      }
    }

    // The latch also opens when the process ends, so a missing location, or a missing serverPath
    // unless non-local storage is allowed, means startup failed; stderr goes into the exception.
    if (location == null || (!allowNonLocalStorage && serverPath == null)) {
      throw JupyterProcessException(exitCode, collectErrorData())
    }
  }

  fun collectErrorData(): String {
    return stderrData.toString()
  }

  /**
   * See [initJupyterServer] to understand how startup works
   */
  override fun startNotify() {
    // Registered before super.startNotify() starts the output readers, so no early stderr line is
    // missed.
    addProcessListener(JupyterProcessListener())

    @Suppress("DuplicatedCode")
    NotebookDisposable.getForApp().launch(Dispatchers.IO) {
      try {
        initJupyterServer()
        // Safe to dereference: initJupyterServer returns only when location is non-null.
        waitUntilServerReachable(location!!)
      } catch (e: InterruptedException) {
        // Interruption means the process is stopping; onServerTerminated reports that, so no error
        // is raised here.
        return@launch
      } catch (e: Exception) {
        onServerError(e, this@JupyterManagedServerProcessHandler)
        return@launch
      }

      try {
        onServerInit(this@JupyterManagedServerProcessHandler)
      } catch (e: InterruptedException) {
        return@launch
      } catch (e: Exception) {
        onServerError(e, this@JupyterManagedServerProcessHandler)
      }
    }

    super.startNotify()
  }

  override fun doDestroyProcess() {
    // A graceful stop that succeeds ends here; otherwise the process tree is killed when the OS
    // allows it, or else only the process itself.
    if (shouldKillProcessSoftly() && canDestroyProcessGracefully() && destroyProcessGracefully()) {
      return
    }
    else if (shouldDestroyProcessRecursively() && processCanBeKilledByOS(process)) {
      killProcessTree(process)
    }
    else {
      process.destroy()
    }
  }

  /**
   * Collects error data and extracts location+token data
   */
  private inner class JupyterProcessListener : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      // Jupyter prints its startup banner on stderr, so stdout text is ignored.
      if (outputType != ProcessOutputTypes.STDERR) return

      // Caps each appended chunk at STDERR_DATA_MAX_CAPACITY (8192) characters, keeping large
      // output out of the error report.
      stderrData.append(event.text, STDERR_DATA_MAX_CAPACITY)

      if (serverPath == null) {
        SERVER_PATH_PATTERN.find(event.text)?.let {
          serverPath = it.groupValues[1]
        }
      }

      if (location == null) {
        val match = findConnectionPattern(event.text) ?: return
        with(match) {
          // An empty or slash-only path becomes null, so the URI gets no path.
          var splitedPath = path?.split("/")?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }

          // A trailing UI segment is dropped so location points at the server root, e.g.
          // "user/x/lab" becomes "user/x".
          if (splitedPath?.last() in setOf("tree", "lab")) {
            splitedPath = splitedPath?.dropLast(1)
          }

          val preparedPath = splitedPath?.joinToString("/")

          location = URIBuilder()
            .setScheme(protocol)
            .setHost(host)
            .setPort(port)
            .setPath(preparedPath)
            .build()
          this@JupyterManagedServerProcessHandler.token = match.token

          // Counted down only after location and token are set, so initJupyterServer sees both
          // once the wait ends.
          serverInitLatch.countDown()
        }
      }
    }

    override fun processTerminated(event: ProcessEvent) {
      // The callback runs on a pooled thread before the fields are cleared, so it may still read
      // location, token and serverPath.
      ApplicationManager.getApplication().executeOnPooledThread { onServerTerminated(this@JupyterManagedServerProcessHandler, event) }
      location = null
      token = null
      serverPath = null
    }
  }

  override fun detachProcessImpl() {
    // On other systems stdin is closed first and the detach runs through executeTask.
    if (SystemInfo.isUnix) {
      super.detachProcessImpl()
      return
    }

    executeTask {
      closeStreams()
      myWaitFor.detach()
      notifyProcessDetached()
    }!!
  }

  private fun closeStreams() {
    try {
      myProcess.outputStream.close()
    }
    catch (e: IOException) {
      // A failed close is logged only while the process is alive; after exit it is expected.
      if (myProcess.isAlive) {
        thisLogger().warn("Cannot close stdin of '${commandLineForLog}'", e)
      }
    }
  }

  override fun destroyProcessGracefully(): Boolean {
    // On Unix a graceful stop is never tried, so doDestroyProcess falls through to killing the
    // process.
    if (SystemInfo.isUnix) {
      return false
    }

    return super.destroyProcessGracefully()
  }

  override fun readerOptions(): BaseOutputReader.Options {
    return BaseOutputReader.Options.forMostlySilentProcess()
  }

  data class ConnectionPatternMatchResult(
      val protocol: String,
      val host: String?,
      val port: Int,
      val token: String?,
      val path: String?,
  )

  companion object {
    /**
     * Matches [Jupyter Notebook] and [Jupyter Server] output
     */
    private val NOTEBOOK_CONNECTION_PATTERN = Pattern.compile(
      "" +
        /*    protocol */"(?<protocol>\\w+)://" +
        /*        host */"((?<host>[-.a-zA-Z0-9]+)|" +
        /*         -or- */"(\\([-.a-zA-Z0-9]+ or (?<localhost>[-.a-zA-Z0-9]+)\\))):" +
        /*        port */"(?<port>\\d*)(" +
        /*  slash path */"/(?<path>([a-zA-Z0-9.\\-_~!\$&'()*+,;=:@%/])*)" +
        /*  token part */"(\\?token=((?<token>\\w+)|\\.\\.\\.))?)?" +
        "$")

    /**
     * Extracts [ConnectionPatternMatchResult] or `null` if not found
     */
    fun findConnectionPattern(input: CharSequence): ConnectionPatternMatchResult? {
      // Cheap check that skips the regex for lines that cannot hold a URL.
      if (!URLUtil.canContainUrl(input.toString())) {
        return null
      }

      val matcher = NOTEBOOK_CONNECTION_PATTERN.matcher(input)
      if (!matcher.find()) return null

      return ConnectionPatternMatchResult(
        matcher.group("protocol") ?: return null,
        matcher.group("host") ?: matcher.group("localhost") ?: return null,
        matcher.group("port")?.toIntOrNull() ?: -1,
        matcher.group("token"),
        // A failed group lookup leaves the path empty
        runCatching { matcher.group("path") }.getOrNull()?.removeSuffix("/"),
      )
    }

    val SERVER_PATH_PATTERN = Regex("Serving notebooks from local directory: (.*)$")
  }

  private suspend fun waitUntilServerReachable(uri: URI) {
    val timeout = 5.seconds
    // Monotonic time, so the 5-second deadline is unaffected by wall-clock changes.
    val finishPollingAt = TimeSource.Monotonic.markNow() + timeout
    val fails = AtomicReference<Int?>(0)
    val lastError = AtomicReference<Exception?>(null)

    // Polls the server at [uri] until it responds or the deadline passes
    withContext(Dispatchers.IO, JupyterManagedServerProcessHandlerWaitUntilServerReachableClosure2(finishPollingAt, uri, fails, lastError))
  }
}
