// Stand-in for the host's access to the current progress step as a raw reporter; closing the handle ends the step.
package com.intellij.platform.util.progress

class RawProgressReporterHandle internal constructor() : AutoCloseable {
  val reporter: RawProgressReporter = RawProgressReporter()
  override fun close() {}
}

fun internalCurrentStepAsRaw(): RawProgressReporterHandle = RawProgressReporterHandle()
