// Stand-in for the host's helper that closes a resource when a block fails.
package com.intellij.util.io

inline fun <T> AutoCloseable.runClosingOnFailure(block: () -> T): T =
  try { block() } catch (e: Throwable) { runCatching { close() }.exceptionOrNull()?.let(e::addSuppressed); throw e }
