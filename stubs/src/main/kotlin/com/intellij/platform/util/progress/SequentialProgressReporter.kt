// Stand-in for the host's progress reporting in steps: the steps run in turn; their text and fraction are only counted here.
package com.intellij.platform.util.progress

/**
 * The size is never read in this stub; the platform splits the step's fraction among that many
 * items.
 */
class SequentialProgressReporter internal constructor(private val size: Int) {
  var done: Int = 0
    private set
  var text: String? = null
    private set

  /** Marks the start of the next step without an action of its own. */
  fun itemStep(text: String?) {
    this.text = text
    done++
  }

  suspend fun <T> itemStep(text: String? = null, action: suspend () -> T): T {
    this.text = text
    try {
      return action()
    }
    finally {
      done++
    }
  }
}

class SequentialProgressReporterHandle internal constructor(size: Int) : AutoCloseable {
  val reporter: SequentialProgressReporter = SequentialProgressReporter(size)
  override fun close() {}
}

/** The current progress step as [size] sequential steps; closing the handle ends the step. */
fun internalCurrentStepAsSequential(size: Int): SequentialProgressReporterHandle = SequentialProgressReporterHandle(size)

suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter(size))

suspend fun <T> Collection<T>.forEachWithProgress(action: suspend (T) -> Unit) {
  for (item in this) action(item)
}
