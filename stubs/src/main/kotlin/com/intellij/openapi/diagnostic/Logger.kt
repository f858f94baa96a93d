// Stand-in for the host's logger: writes warnings and errors to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val name: String) {
  /**
   * Debug, info and trace are dropped, unlike the host's logger.
   */
  open fun debug(message: String) {}
  open fun debug(message: String, t: Throwable?) {}
  open fun info(message: String) {}
  /** Logs an error when [value] is false, and returns it. */
  fun assertTrue(value: Boolean): Boolean { if (!value) error("Assertion failed"); return value }
  open fun info(message: String, t: Throwable?) {}
  open fun warn(message: String?) = System.err.println("WARN [$name] $message")
  open fun warn(message: String, t: Throwable?) = System.err.println("WARN [$name] $message ${t ?: ""}")
  open fun warn(t: Throwable) = warn(t.toString())
  open fun error(message: String) = System.err.println("ERROR [$name] $message")
  open fun error(message: String, t: Throwable?) = System.err.println("ERROR [$name] $message ${t ?: ""}")
  open fun error(t: Throwable) = error(t.toString())
  open fun error(message: String, vararg details: String) = error(message + details.joinToString(" "))
  open fun error(message: String, vararg attachments: Attachment) = error(message, null, *attachments)
  open fun error(message: String, t: Throwable?, vararg attachments: Attachment) =
    error(message + attachments.joinToString("") { "\n${it.path}:\n${it.displayText}" }, t)
  open val isDebugEnabled: Boolean get() = false
  open val isTraceEnabled: Boolean get() = false
  open fun trace(message: String) {}

  companion object {
    @JvmStatic fun getInstance(name: String): Logger = Logger(name)
    /**
     * Named by the simple class name; the host uses the full name.
     */
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
inline fun Logger.debug(lazyMessage: () -> String) { if (isDebugEnabled) debug(lazyMessage()) }
inline fun Logger.debug(e: Throwable?, lazyMessage: () -> String) { if (isDebugEnabled) debug(lazyMessage(), e) }

/** Runs [block]; an exception it throws is logged as an error and null returned. */
inline fun <T> Logger.runAndLogException(block: () -> T): T? =
  try { block() } catch (e: Exception) { error(e.message ?: e.toString(), e); null }

/** The logger named after the class of the calling file. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())
