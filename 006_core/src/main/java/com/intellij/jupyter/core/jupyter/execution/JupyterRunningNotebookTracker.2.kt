package com.intellij.jupyter.core.jupyter.execution

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.CoroutineContext

private val LOG = Logger.getInstance(JupyterRunningNotebookTracker::class.java)

private val trackerPublisher: JupyterRunningNotebookTracker.Listener?
    get() = ApplicationManager.getApplication().messageBus.let { if (it.isDisposed) null else it }
        ?.syncPublisher(JupyterRunningNotebookTracker.Listener.TOPIC)

/**
 * Consumes ticks until the channel closes, reporting sessions that appeared or disappeared since the previous tick.
 * All sessions still known are reported as stopped when polling ends.
 */
private suspend fun sessionPollerJob(
  tickerChannel: ReceiveChannel<Unit>,
  connectionParameters: JupyterConnectionParameters,
  activeNotebooks: MutableSet<String>,
) {
  try {
    var lastError: Throwable? = null
    for (tick in tickerChannel) {
      // A copy of the set before the fetch; paths still left in it after matching the new list are
      // the ones that disappeared.
      val oldPaths = activeNotebooks.toMutableSet()
      val (newPaths, newError) = try {
        JupyterServers.getInstance().getServer(connectionParameters).client
          .listSessionsAsync(HttpSession.Request.Context(false))
          .map { it.path } to null
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so stopping the poller ends the loop instead of being treated
        // as a failed fetch.
        throw e
      }
      catch (e: Throwable) {
        // A failed fetch counts as an empty list, so every known session is reported stopped on
        // that tick.
        emptyList<String>() to e
      }
      if (newError != null) {
        // Errors are compared by their string form so a server that stays unreachable is logged at
        // info once, then only at debug until the message changes.
        if (newError.toString() != lastError?.toString()) {
          LOG.info("Failed to fetch sessions from ${connectionParameters.location}", newError)
          lastError = newError
        }
        else {
          LOG.debug("Failed to fetch session from ${connectionParameters.location} again: $lastError")
        }
      }
      for (path in newPaths) {
        // A path not already known is a newly started session; removing matched paths from the
        // copy keeps them out of the stopped loop.
        if (!oldPaths.remove(path)) {
          activeNotebooks.add(path)
          trackerPublisher?.sessionStarted(connectionParameters, path)
        }
      }
      for (path in oldPaths) {
        activeNotebooks.remove(path)
        trackerPublisher?.sessionStopped(connectionParameters, path)
      }
    }
  }
  finally {
    // The set is copied first because entries are removed while iterating it.
    for (path in activeNotebooks.toList()) {
      activeNotebooks.remove(path)
      trackerPublisher?.sessionStopped(connectionParameters, path)
    }
  }
}

private class SessionPoller(
  coroutineContext: CoroutineContext,
  connectionParameters: JupyterConnectionParameters,
  /**milliseconds*/ delayMillis: () -> Long,
) {
  private val ticker = TickerChannel(coroutineContext, delayMillis)

  private val job: Job = NotebookDisposable.forApp.launch(coroutineContext, CoroutineStart.LAZY) {
    try {
      sessionPollerJob(ticker.receiveChannel, connectionParameters, sessions)
    }
    catch (e: IOException) {
      // With no settings to offer for removal, the IOException is rethrown.
      suggestRemovingConnection(connectionParameters.settings ?: throw e, true)
      LOG.warn("Unexpected exception for ${connectionParameters.settings}", e)
    }
  }

  val sessions: MutableSet<String> = ConcurrentCollectionFactory.createConcurrentSet<String>()

  fun startOrTick() {
    // The first call starts the job and the ticker; later calls force an immediate poll, blocking
    // the caller until the tick is sent.
    if (job.start()) ticker.start() else
      try {
        runBlocking { ticker.tickNow() }
      } catch (e: ClosedSendChannelException) { /* Ignored */ }
  }

  fun stop() {
    // Cancelling the channel ends the loop in sessionPollerJob, whose finally block then reports
    // every remaining session stopped.
    ticker.receiveChannel.cancel()
  }
}

@Service(Service.Level.APP)
class JupyterRunningNotebookTracker : Disposable {
  interface Listener {
    fun sessionStarted(connectionParameters: JupyterConnectionParameters, uri: String)
    fun sessionStopped(connectionParameters: JupyterConnectionParameters, uri: String)

    companion object {
      @JvmField
      @Topic.AppLevel
      val TOPIC = Topic(Listener::class.java, Topic.BroadcastDirection.NONE, true)
    }
  }

  constructor(scope: CoroutineScope)

  private val scope: CoroutineScope = NotebookDisposable.forApp.createConnectedScope("JupyterExecutor", Dispatchers.Default, UNDISPATCHED)

  /**
   * Populated with existing connections over the app lifetime.
   */
  private val servers: ConcurrentMap<JupyterConnectionParameters, SessionPoller> = ConcurrentCollectionFactory.createConcurrentMap()

  companion object {
    fun getInstance(): JupyterRunningNotebookTracker = service()
  }

  fun startOrTick(connectionParameters: JupyterConnectionParameters) {
    // One poller per connection; repeated calls for the same parameters reuse it and only trigger
    // a tick.
    val poller = servers.computeIfAbsent(connectionParameters) {
      // The delay is read from the registry on each call, so changing it applies without
      // recreating the poller.
      val ticker = SessionPoller(Default, connectionParameters) { Registry.intValue("jupyter.update.delay").toLong() }
      ticker
    }
    poller.startOrTick()
  }

  override fun dispose() {
    scope.cancel()

    for ((params, poller) in servers.iterator()) {
      for (uri in poller.sessions) {
        JupyterServers.getInstance().getServer(params).client.deleteSession(uri).onFailure { LOG.warn("Failed to delete session for $uri", it) }
      }
      // An empty uri reports that the whole connection stopped, not a single session.
      trackerPublisher?.sessionStopped(params, uri = "")
    }
  }
}
