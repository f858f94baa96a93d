package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

import kotlin.jvm.internal.PropertyReference1Impl

// The file facade holding isStoppedEvent cannot be named from Kotlin, so it is looked up by its JVM name.
internal object StepInStopPredicate : PropertyReference1Impl(
    Class.forName("com.intellij.jupyter.py.debugger.remote.JupyterKernelClientRemoteDebugExtensionsKt"),
    "isStoppedEvent",
    "isStoppedEvent(Lcom/intellij/jupyter/core/jupyter/connections/execution/message/JupyterMessage;)Z",
    1
) {
  /**
   * A receiver that is not a JupyterMessage throws ClassCastException; otherwise the result is the
   * message's isStoppedEvent as a boxed Boolean.
   */
  override fun get(receiver: Any?): Any? = (receiver as JupyterMessage).isStoppedEvent
}
