package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/**
 * Interface for receiving updates on opened Jupyter notebook sessions.
 * Implementations can subscribe to session updates to perform custom actions
 * when sessions are started or stopped.
 */
interface JupyterSessionListener {
  /**
   * Called when a session is started or stopped.
   * 
   * @param connectionParameters The connection parameters for the Jupyter server
   * @param session The session data that was updated
   * @param eventType The type of event (STARTED or STOPPED)
   */
  fun sessionUpdated(connectionParameters: JupyterConnectionParameters,
                     session: JupyterSessionData, eventType: EventType)

  /**
   * Types of session events that can occur.
   */
  enum class EventType {
    // Only these two values exist, so listeners cannot tell a failed start from a normal stop from
    // the event alone.
    STARTED,
    STOPPED
  }

  /**
   * TO_CHILDREN broadcasting lets events published on the application bus also reach listeners
   * connected to child buses such as project buses.
   */
  companion object {
    /**
     * Topic for broadcasting session updates.
     * Listeners should subscribe to this topic to receive notifications.
     */
    @JvmStatic
    val TOPIC: Topic<JupyterSessionListener> =
      Topic(JupyterSessionListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)

    /**
     * Notifies all subscribers about a session update.
     * 
     * @param connectionParameters The connection parameters for the Jupyter server
     * @param sessionData The session data that was updated
     * @param eventType The type of event (STARTED or STOPPED)
     */
    fun notify(connectionParameters: JupyterConnectionParameters,
              sessionData: JupyterSessionData, eventType: EventType) {
      // Publishing is synchronous on the application-level bus, so this call returns only after
      // every subscriber's sessionUpdated has run on the calling thread.
      ApplicationManager.getApplication().messageBus
        .syncPublisher(TOPIC)
        .sessionUpdated(connectionParameters, sessionData, eventType)
    }

    /**
     * Subscribes a listener to session updates with automatic cleanup
     * when the given disposable is disposed.
     * 
     * @param disposable The disposable parent that determines subscription lifetime
     * @param listener The listener to subscribe
     */
    fun subscribe(disposable: Disposable, listener: JupyterSessionListener) {
      // Subscribing on the application bus ties the listener to the given disposable; once it is
      // disposed the connection closes and no further events arrive.
      ApplicationManager.getApplication().messageBus
        .connect(disposable)
        .subscribe(TOPIC, listener)
    }
  }
}
