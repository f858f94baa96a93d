// Stand-in for the host's raw progress reporting: the text and fraction a step reports are only kept here.
package com.intellij.platform.util.progress

class RawProgressReporter internal constructor() {
  var text: String? = null
    private set
  var fraction: Double? = null
    private set

  fun text(text: String?) { this.text = text }
  fun fraction(fraction: Double?) { this.fraction = fraction }
}

suspend fun <T> reportRawProgress(action: suspend (reporter: RawProgressReporter) -> T): T = action(RawProgressReporter())
