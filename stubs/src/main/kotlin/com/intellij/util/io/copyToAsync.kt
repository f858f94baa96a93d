// Stand-in for the host's cancellable stream copy, reporting the bytes copied so far after each block.
package com.intellij.util.io

import kotlinx.coroutines.ensureActive
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext

suspend fun InputStream.copyToAsync(
  outputStream: OutputStream,
  bufferSize: Int = DEFAULT_BUFFER_SIZE,
  limit: Long = Long.MAX_VALUE,
  uploadProgressCallback: (suspend (Long) -> Unit)? = null,
) {
  val buffer = ByteArray(bufferSize)
  var copied = 0L
  while (copied < limit) {
    coroutineContext.ensureActive()
    val read = read(buffer, 0, minOf(bufferSize.toLong(), limit - copied).toInt())
    if (read < 0) break
    outputStream.write(buffer, 0, read)
    copied += read
    uploadProgressCallback?.invoke(copied)
  }
}
