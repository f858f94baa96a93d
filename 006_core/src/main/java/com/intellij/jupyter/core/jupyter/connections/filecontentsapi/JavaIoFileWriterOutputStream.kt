package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import java.io.File
import java.io.FileOutputStream

/**
 * Streams bytes into one local file, whose FileOutputStream is opened lazily on the first write,
 * flush or close. Because of this, close alone still creates an empty file. The model is also
 * built lazily by the API, and it throws unless the file exists when it is first read.
 */
class JavaIoFileWriterOutputStream(private val file: File, api: JavaIoFileContentsApi) : FileWriterOutputStream() {
  private val stream by lazy {
    FileOutputStream(file)
  }

  override val model by lazy {
    api.getLeafFileNode(file, false)
  }

  override fun write(b: Int) {
    stream.write(b)
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    stream.write(b, off, len)
  }

  override fun flush() {
    stream.flush()
  }

  override fun close() {
    stream.close()
  }
}
