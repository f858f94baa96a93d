// Stand-in for the host's path helpers: canonical paths with forward slashes.
package com.intellij.openapi.util.io

import java.nio.file.Path

object NioPathUtil {
  @JvmStatic fun toCanonicalPath(path: Path): String = path.normalize().toString().replace('\\', '/')
}

fun Path.toCanonicalPath(): String = NioPathUtil.toCanonicalPath(this)
