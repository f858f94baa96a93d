// Stand-in for the host's progress reporting in steps: the steps run in turn; their text and fraction are only counted here.
package com.intellij.platform.util.progress

class SequentialProgressReporter internal constructor(private val size: Int) {
  var done: Int = 0
    private set
  var text: String? = null
    private set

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

suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter(size))
