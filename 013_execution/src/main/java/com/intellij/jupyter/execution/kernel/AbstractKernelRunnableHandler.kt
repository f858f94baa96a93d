package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.jupyter.execution.listeners.KernelListener
import com.intellij.jupyter.execution.listeners.events.NotebookKernelEvent
import com.intellij.openapi.project.Project
import com.intellij.util.EventDispatcher
import kotlin.reflect.KClass

/**
 * Base of the kernel handlers: the notebook and kernel the kernel was started for, and the
 * listeners of kind [L] that hear its events. A listener of the base kind is first converted to
 * [L] by [convertBaseListener].
 */
abstract class AbstractKernelRunnableHandler<L : KernelListener>(
  listenerClass: KClass<L>,
  val startupOptions: KernelStartupOptions,
) : KernelRunnableHandler {
  /**
   * The class is needed at runtime because L is erased; the multicaster calls every added
   * listener.
   */
  private val dispatcher: EventDispatcher<L> = EventDispatcher.create(listenerClass.java)

  val kernelId: JupyterKernelId get() = startupOptions.kernelId
  override val project: Project get() = startupOptions.project
  override val notebookVirtualFile: BackedNotebookVirtualFile get() = startupOptions.notebookVirtualFile

  /** Calls every listener that was added. */
  protected val kernelListeners: L get() = dispatcher.multicaster

  abstract fun convertBaseListener(listener: KernelListener): L

  fun addKernelListener(listener: L) {
    dispatcher.addListener(listener)
  }

  override fun addBaseKernelListener(listener: KernelListener) {
    // A base listener is converted once, when it is added; it then hears events as an L.
    addKernelListener(convertBaseListener(listener))
  }

  /** Tells the listeners that the kernel has ended, whoever stopped it. */
  fun kernelTerminated() {
    // The event's source is this handler.
    kernelListeners.kernelTerminated(NotebookKernelEvent(this))
  }

  companion object {
    /** A session of this handler is closed by its owner, not by the kernel's shutdown reply. */
    const val DONT_ACCEPT_SHUTDOWN: Boolean = false
  }
}
