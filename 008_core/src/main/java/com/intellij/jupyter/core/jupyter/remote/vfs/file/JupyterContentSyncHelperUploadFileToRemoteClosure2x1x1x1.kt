package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.platform.util.progress.RawProgressReporter

// Reports the share of bytes copied so far as upload progress.
internal class JupyterContentSyncHelperUploadFileToRemoteClosure2x1x1x1(
  private val progressReporter: RawProgressReporter,
  private val uploadSize: Long,
) : suspend (Long) -> Unit {
  override suspend fun invoke(copied: Long) {
    // With uploadSize 200 and copied 50 this reports 0.25; a zero uploadSize yields NaN or
    // infinity rather than an exception.
    progressReporter.fraction(copied.toDouble() / uploadSize)
  }
}
