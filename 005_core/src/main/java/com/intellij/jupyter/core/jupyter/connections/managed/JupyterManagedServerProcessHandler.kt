/*
 * Starts a Jupyter server as a target process and watches its stderr to learn the server URL,
 * token and local notebook directory. A listener parses each stderr chunk, rewrites the URL to a
 * local port binding, stores the results in volatile fields and releases a one-shot latch. A
 * coroutine started in startNotify blocks on that latch while checking the process state, then
 * waits for the server with a five-second deadline and calls onServerInit or onServerError.
 * Termination clears the stored fields, and destroy and detach work differently on Unix and on
 * other systems.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.jupyter.core.jupyter.preview.dropLastPathSegment
import com.intellij.notebooks.jupyter.core.jupyter.preview.pathSegments
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.io.BaseOutputReader
import com.intellij.util.io.URLUtil
import java.io.IOException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder

internal const val JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS = 500L

internal val LOG = Logger.getInstance(JupyterManagedServerProcessHandler::class.java)

/**
 * Clears the buffer when the new text would push it past limit, so it keeps only the latest
 * output. For example, with limit 8192, length 8000 and a 300-character text, the buffer is
 * emptied and ends 300 long; a text longer than limit is still appended whole.
 */
internal fun StringBuilder.append(text: String, limit: Int) {
  if (length + text.length > limit) {
    setLength(0)
  }
  append(text)
}

/**
 * Milliseconds left until this mark, or null once the mark has been reached.
 */
@OptIn(ExperimentalTime::class)
internal fun TimeMark.timeRemainsMillis(): Int? {
  // A negative elapsed time means the mark lies in the future. For a mark two seconds ahead,
  // elapsedNow is about -2s and the result is 2000.
  val duration = elapsedNow()
  if (duration.isNegative()) {
    return duration.absoluteValue.inWholeMilliseconds.toInt()
  }
  else {
    return null
  }
}

/**
 * Process handler of a managed Jupyter server. It reads the server's stderr to find
 * the server URL, its token and the local notebook directory, and reports the
 * server as initialized once it becomes reachable.
 */
class JupyterManagedServerProcessHandler(
  val targetEnvironment: TargetEnvironment,
  targetCommandLine: TargetedCommandLine,
  startupProgressIndicator: ProgressIndicator,
  private val onServerInit: (JupyterManagedServerProcessHandler) -> Unit = { },
  internal val onServerTerminated: (JupyterManagedServerProcessHandler, ProcessEvent, Boolean) -> Unit = { _, _, _ -> },
  private val onServerError: (Exception, JupyterManagedServerProcessHandler) -> Unit = { _, _ -> },
  private val allowNonLocalStorage: Boolean = false
) : KillableColoredProcessHandler(
  targetEnvironment.createProcess(targetCommandLine, startupProgressIndicator),
  targetCommandLine.getCommandPresentation(targetEnvironment)
) {
  // Written from the output listener's thread and read by the startup coroutine, hence volatile.
  @Volatile
  var location: URI? = null
    private set
  @Volatile
  public var token: String? = null
    private set
  @Volatile
  public var serverPath: String? = null
    private set

  private val STDERR_DATA_MAX_CAPACITY = 8192
  // Holds the stderr tail that collectErrorData returns for error reports.
  private val stderrData = StringBuilder()

  // Counted down only once, on the first chunk that yields a connection URL.
  private val serverInitLatch: CountDownLatch = CountDownLatch(1)

  // Updated from processWillTerminate with the willBeDestroyed flag.
  internal var isDestroyedOnTerminate: Boolean = true

  private inner class JupyterProcessListener : ProcessAdapter() {

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      when (outputType) {
        ProcessOutputTypes.STDERR -> {
          // Every stderr chunk is recorded before any parsing, so error reports include lines that
          // never matched.
          stderrData.append(event.text, STDERR_DATA_MAX_CAPACITY)

          if (serverPath == null) {
            // Group 1 is the text after the phrase up to the end of the chunk; only the first
            // match is kept.
            serverPath = SERVER_PATH_PATTERN.find(event.text)?.groupValues?.get(1)
          }

          // Once a URL is known, later URLs are ignored until processTerminated resets location to
          // null.
          if (location != null) return
          val connPattern = findConnectionPattern(event.text) ?: return
          val location = preparePort(preparePath(connPattern))
          this@JupyterManagedServerProcessHandler.location = location
          token = connPattern.token
          // Released after both location and token are set, so the waiting coroutine sees both.
          serverInitLatch.countDown()
        }
        else -> return
      }
    }

    private fun preparePort(location: URI): URI {
      return try {
        val portBindings = this@JupyterManagedServerProcessHandler.targetEnvironment.targetPortBindings
        val localPortBinding = portBindings
          .mapNotNull { (key, value) ->
            value.takeIf { key.target == location.port }
          }
          .firstOrNull() ?: return location
        val localEndpoint = localPortBinding.localEndpoint
        return URIBuilder(location)
          .setHost(localEndpoint.host)
          .setPort(localEndpoint.port)
          .build()
      }
      catch (t: Throwable) {
        Logger.getInstance(JupyterProcessListener::class.java)
          .warn("Failed to get local port bindings", t)
        location
      }
    }

    private fun preparePath(connPattern: ConnectionPatternMatchResult): URI {
      val location = URIBuilder()
        .setScheme(connPattern.protocol)
        .setHost(connPattern.host)
        .setPort(connPattern.port)
        .setPath(connPattern.path)
        .build()
      return when {
        setOf("lab", "tree").contains(location.pathSegments.last()) -> {
          location.dropLastPathSegment()
        }
        else -> {
          // Keep as is
          location
        }
      }
    }

    override fun processWillTerminate(e: ProcessEvent, willBeDestroyed: Boolean) {
      isDestroyedOnTerminate = willBeDestroyed
    }

    override fun processTerminated(event: ProcessEvent) {
      // Hands the termination work to a background closure, then clears the parsed fields so a
      // restart must parse fresh output.
      launchBackground(
        JupyterManagedServerProcessHandlerJupyterProcessListenerProcessTerminatedClosure(
          this@JupyterManagedServerProcessHandler,
          event
        )
      )
      location = null
      token = null
      serverPath = null
    }
  }

  @Throws(InterruptedException::class)
  private fun initJupyterServer() {
    // The method blocks on the latch, so it must not run on the event dispatch thread.
    ApplicationManager.getApplication().assertIsNonDispatchThread()

    // Waits in 500 ms slices so that a process that dies before printing a URL ends the wait;
    // startNotify swallows the InterruptedException thrown here.
    while (true) {
      if (serverInitLatch.await(JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS)) break
      if (isProcessTerminating || isProcessTerminated) {
        throw InterruptedException()
      }
    }
    // serverPath is required unless non-local storage is allowed; otherwise the exit code and
    // stderr tail go into JupyterProcessException.
    if (location == null || (!allowNonLocalStorage && serverPath == null)) {
      throw JupyterProcessException(exitCode, collectErrorData())
    }
  }

  fun collectErrorData(): String {
    return stderrData.toString()
  }

  init {
    addProcessListener(JupyterManagedServerProcessHandlerClosure4())
  }


  override fun startNotify() {
    // Registered before super.startNotify begins reading output, so the first stderr chunks reach
    // the listener.
    addProcessListener(JupyterProcessListener())
    // Server startup waits on the output listener, so it runs on the IO dispatcher.
    NotebookDisposable.forApp.launch(Dispatchers.IO) {
      try {
        initJupyterServer()
        // initJupyterServer returns normally only when location was set.
        val serverLocation = this@JupyterManagedServerProcessHandler.location!!
        waitUntilServerReachable(serverLocation)
        this@JupyterManagedServerProcessHandler.onServerInit.invoke(this@JupyterManagedServerProcessHandler)
      } catch (e: InterruptedException) {
        // the process terminated before the server was initialized
      } catch (e: Exception) {
        this@JupyterManagedServerProcessHandler.onServerError.invoke(e, this@JupyterManagedServerProcessHandler)
      }
    }
    super.startNotify()
  }

  override fun doDestroyProcess() {
    // The three checks short-circuit. On Unix destroyProcessGracefully returns false, so it always
    // falls through to a kill.
    val gracefullyAttempted = shouldKillProcessSoftly()
                              && canDestroyProcessGracefully()
                              && destroyProcessGracefully()
    if (gracefullyAttempted) return
    // Kills the whole process tree only when recursion is wanted and the OS can kill the process;
    // otherwise it destroys just the process.
    if (shouldDestroyProcessRecursively()
        && processCanBeKilledByOS(process)) {
      killProcessTree(process)
    } else {
      process.destroy()
    }
  }

  override fun detachProcessImpl() {
    // Outside Unix only stdin is closed before the process is detached.
    if (SystemInfo.isUnix)
      super.detachProcessImpl()
    else {
      // Closes stdin, detaches the exit waiter and notifies listeners; checkNotNull throws if
      // executeTask returns no future.
      val runnable = Runnable { closeStreams(); myWaitFor.detach(); notifyProcessDetached() }
      checkNotNull(executeTask(runnable))
    }
  }

  private fun closeStreams() {
    try {
      myProcess.outputStream.close()
    }
    catch (e: IOException) {
      // A failure to close stdin is logged only while the process is still alive.
      if (myProcess.isAlive) {
        Logger.getInstance(JupyterManagedServerProcessHandler::class.java).warn("Cannot close stdin of '$commandLineForLog'", e)
      }
    }
  }

  override fun destroyProcessGracefully(): Boolean {
    // Returning false on Unix sends doDestroyProcess straight to a forced kill.
    return if (SystemInfo.isUnix)
      false
    else super.destroyProcessGracefully()
  }

  override fun readerOptions(): BaseOutputReader.Options {
    val options = BaseOutputReader.Options.forMostlySilentProcess()
    return options
  }

  // port is -1 when the URL shows no digits after the colon.
  data class ConnectionPatternMatchResult(
    val protocol: String,
    val host: String?,
    val port: Int,
    val token: String?,
    val path: String?
  )

  companion object {
    private val NOTEBOOK_CONNECTION_PATTERN: Pattern = Pattern.compile(run {

      val fullYetOpinionatedUrlRegex = """(?<protocol>\w+)://((?<host>[-.a-zA-Z0-9]+)|(\([-.a-zA-Z0-9]+ or (?<localhost>[-.a-zA-Z0-9]+)\))):(?<port>\d*)(/(?<path>([a-zA-Z0-9.\-_~!$&'()*+,;=:@%/])*)(\?token=((?<token>\w+)|\.\.\.))?)?$"""

      return@run fullYetOpinionatedUrlRegex
    })

    fun findConnectionPattern(input: CharSequence): ConnectionPatternMatchResult? {
      // cheap check before running the full regex
      if (!URLUtil.canContainUrl(input.toString())) {
        return null
      }

      val matcher = NOTEBOOK_CONNECTION_PATTERN.matcher(input)
      if (!matcher.find()) {
        return null
      }

      val protocol = matcher.group("protocol") ?: return null
      // Uses the plain host, or the address after "or" in the parenthesized form.
      val host = matcher.group("host") ?: matcher.group("localhost") ?: return null
      val port = matcher.group("port")?.toIntOrNull() ?: -1
      val token = matcher.group("token")
      // The path group excludes the leading slash, so /user/lab/ yields user/lab once the trailing
      // slash is removed.
      val path = runCatching { matcher.group("path") }.getOrNull()?.removeSuffix("/")

      return ConnectionPatternMatchResult(protocol, host, port, token, path)
    }

    val SERVER_PATH_PATTERN = Regex("Serving notebooks from local directory: (.*)$")
  }

  private suspend fun waitUntilServerReachable(uri: URI) {
    // Sets a deadline five seconds from a monotonic mark; the shared failure count and last error
    // are passed to the polling closure run on the IO dispatcher.
    val timeout = 5.toDuration(DurationUnit.SECONDS)
    val finishPollingAt = TimeSource.Monotonic.markNow() + timeout
    val fails = AtomicReference<Int?>(0)
    val lastError = AtomicReference<Exception?>(null)
    withContext(
      Dispatchers.IO,
      JupyterManagedServerProcessHandlerWaitUntilServerReachableClosure2(finishPollingAt, uri, fails, lastError)
    )
  }
}
