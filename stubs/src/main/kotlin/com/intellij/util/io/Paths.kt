// Stand-in for the host's java.nio path helpers: delete a tree, open a file for writing with its parents made.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Deletes the file, or the folder with all it holds; a missing path is left alone. */
fun Path.delete() {
  if (!Files.exists(this)) return
  Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
}

fun Path.outputStream(): OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}
