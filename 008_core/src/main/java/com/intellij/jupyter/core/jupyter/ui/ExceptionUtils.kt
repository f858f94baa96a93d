package com.intellij.jupyter.core.jupyter.ui

/**
 * Finds the exception that understandably describes the issue.
 * A chain of `cause` of [this] exception is traversed, the first exception having specified exception message is returned.
 */
fun Throwable.realSource(): Throwable {
  val visitedExceptions = mutableListOf<Throwable>()
  var current: Throwable = this
  while (current.message == null) {
    val currentCause = current.cause
    // A cause that has already been visited means the chain is cyclic. Stopping at current
    // prevents an endless loop.
    if (currentCause == null || visitedExceptions.contains(currentCause)) {
      // No cause, or the cause chain loops
      return current
    }
    visitedExceptions.add(current)
    current = currentCause
  }
  return current
}

/**
 * Returns the class name and exception message of an exception as a user-friendly string.
 */
fun Throwable.toPresentableText(): String {
  val real = realSource()
  // Gives "IOException: disk full", or just "IllegalStateException" when no exception in the chain
  // has a message.
  return real.javaClass.simpleName + if (real.message != null) ": ${real.message}" else ""
}
