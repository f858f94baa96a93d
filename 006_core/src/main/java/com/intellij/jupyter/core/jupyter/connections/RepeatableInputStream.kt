/*
 * Wraps an input stream so its bytes can be read again: while the caller reads, each byte returned
 * by the source is also copied, first into a memory array and, once that holds at least one
 * megabyte, into a temporary file. closeAndRestart closes the current stream and returns a new one
 * that replays the captured copy from its start. Temporary files are reference counted, so
 * restarted streams share one file and the last close deletes it. Every read calls updateDelegate
 * afterwards, so the move to a file happens on the read that crosses the threshold.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.io.delete
import com.intellij.util.io.outputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.annotations.TestOnly

class RepeatableInputStream private constructor(private var delegate: Delegate) : InputStream() {

  constructor(source: InputStream) : this(Delegate.ArrayCopying(source, ByteArrayOutputStream()))

  private var isClosed = false

  override fun read(): Int {
    val result = when (val delegate = delegate) {
      is Delegate.Copying ->
        if (isClosed) {
          throw IOException("The stream was closed")
        } else {
          // A result of -1 (end of stream) is not written, so the copy holds only bytes actually
          // delivered.
          delegate.source.read().also { if (it >= 0) delegate.outCopy.write(it) }
        }
      is Delegate.Repeating -> delegate.inCopy.read()
    }
    updateDelegate()
    return result
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val result = when (val delegate = delegate) {
      is Delegate.Copying ->
        if (isClosed) {
          throw IOException("The stream was closed")
        } else {
          // Only the count actually returned is copied, so a short read copies just the filled
          // part of b.
          delegate.source.read(b, off, len).also { if (it >= 0) delegate.outCopy.write(b, off, it) }
        }
      is Delegate.Repeating -> delegate.inCopy.read(b, off, len)
    }
    updateDelegate()
    return result
  }

  // Moves the in-memory copy to a temp file once it grows past SWITCH_THRESHOLD.
  private fun updateDelegate() {
    // For example, after a read that brings the array to 1,048,576 bytes or more, its content
    // moves to a new file and later reads append there; the source stays open because the new
    // delegate keeps reading it.
    val delegateToReplace = (delegate as? Delegate.ArrayCopying)?.takeIf { it.outCopy.size() >= SWITCH_THRESHOLD } ?: return
    delegateToReplace.outCopy.use { _ ->
      val newDelegate = Delegate.FileCopying(delegateToReplace.source)
      delegateToReplace.outCopy.writeTo(newDelegate.outCopy)
      delegate = newDelegate
    }
  }

  override fun close() {
    if (!isClosed) {
      isClosed = true
      close(delegate)
    }
  }

  /**
   * The replay holds only bytes read before this call; the source's unread bytes are lost because
   * close() closes the source. Restarting a repeating stream replays from the start, not from its
   * current position.
   */
  fun closeAndRestart(): RepeatableInputStream {
    val newDelegate =
      when (val delegate = delegate) {
        is Delegate.ArrayCopying -> Delegate.ArrayRepeating(delegate.outCopy.toByteArray())
        is Delegate.FileCopying -> Delegate.FileRepeating(delegate.fileRef.share())
        is Delegate.ArrayRepeating -> Delegate.ArrayRepeating(delegate.data)
        is Delegate.FileRepeating -> Delegate.FileRepeating(delegate.fileRef.share())
      }
    try {
      close()
    }
    catch (err: IOException) {
      // If closing fails, the new delegate is closed as well so its file reference is released,
      // and any error from that is attached to the original one.
      runCatching { close(newDelegate) }.onFailure(err::addSuppressed)
      throw err
    }
    return RepeatableInputStream(newDelegate)
  }

  /**
   * While [delegate] is an instance of [Copying], the initial input (passed to the constructor)
   * gets written to an implementation specific output copy (i.e. an array or a file, [Copying.outCopy]).
   *
   * While [delegate] is an instance of [Repeating], it gets read from its implementation specific inputs copy.
   */
  private sealed interface Delegate {
    sealed interface Copying : Delegate {
      val source: InputStream
      val outCopy: OutputStream
    }

    sealed interface Repeating : Delegate {
      val inCopy: InputStream
    }

    class ArrayCopying(
      override val source: InputStream,
      override val outCopy: ByteArrayOutputStream,
    ) : Copying

    class ArrayRepeating(val data: ByteArray) : Repeating {
      override val inCopy = ByteArrayInputStream(data)
    }

    class FileCopying
    private constructor(
      override val source: InputStream,
      val fileRef: TempFileRef,
    ) : Copying {
      constructor(source: InputStream) : this(source, TempFileRef())
      override val outCopy: OutputStream = fileRef.path.outputStream().let { if (it is BufferedOutputStream) it else BufferedOutputStream(it) }
    }

    class FileRepeating(
      val fileRef: TempFileRef,
      override val inCopy: InputStream = Files.newInputStream(fileRef.path),
    ) : Repeating
  }

  private class TempFileRef private constructor(
    private val references: AtomicInteger,
    val path: Path,
  ) : Closeable {
    constructor() : this(
      AtomicInteger(1),
      FileUtil.createTempFile(tempDirectory, "repeatable-input", "", false).toPath(),
    )

    /**
     * Each share must be matched by one close; the file is deleted when the count reaches zero.
     */
    fun share() = also { references.incrementAndGet() }
    override fun close() {
      if (references.decrementAndGet() <= 0) {
        path.delete()
      }
    }
  }

  companion object {
    const val SWITCH_THRESHOLD = 1024 * 1024
    private fun close(delegate: Delegate) =
      when (delegate) {
        is Delegate.ArrayCopying -> {
          delegate.source.use { _ -> delegate.outCopy.close() }
        }
        is Delegate.FileCopying -> {
          // The nesting closes outCopy first, then the source, then the file reference, so
          // buffered bytes are flushed before the file can be deleted.
          delegate.fileRef.use { _ ->
            delegate.source.use { _ ->
              delegate.outCopy.close()
            }
          }
        }
        is Delegate.ArrayRepeating -> delegate.inCopy.close()
        is Delegate.FileRepeating -> {
          delegate.fileRef.use { _ ->
            delegate.inCopy.close()
          }
        }
      }

    @JvmStatic
    @set:TestOnly
    var tempDirectory: File = FileUtil.getTempDirectory().let(::File)
  }
}
