// Stand-in for the host's path deletion helper.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

@OptIn(ExperimentalPathApi::class)
fun Path.delete(recursively: Boolean = true) {
  if (recursively) deleteRecursively() else Files.deleteIfExists(this)
}
