// Stand-in for the host's byte-buffer helper.
package com.intellij.util.io

import java.nio.ByteBuffer

fun ByteBuffer.toByteArray(): ByteArray {
  val copy = duplicate()
  return ByteArray(copy.remaining()).also { copy.get(it) }
}
