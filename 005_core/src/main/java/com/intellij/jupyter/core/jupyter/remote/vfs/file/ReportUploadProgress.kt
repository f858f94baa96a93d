/*
 * Reports upload progress as the copied share of the total upload size.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.platform.util.progress.RawProgressReporter

private suspend fun reportUploadProgress(progressReporter: RawProgressReporter, uploadSize: Long, copied: Long) {
  // Example: 250 of 1000 bytes copied gives 0.25.
  val fract = copied.toDouble() / uploadSize
  progressReporter.fraction(fract)
}
