package com.intellij.jupyter.execution.logging

import com.intellij.openapi.diagnostic.Logger
import kotlin.reflect.KClass

/**
 * Loggers of the notebook kernels. A companion object logs under the name of the class that
 * holds it.
 */
object NotebookLoggerFactory {
  fun getInstance(cls: KClass<*>): Logger {
    // Foo.Companion logs under Foo, so the class and its companion share one logger.
    val loggedClass = if (cls.isCompanion) cls.java.enclosingClass else cls.java
    return Logger.getInstance(loggedClass)
  }
}
