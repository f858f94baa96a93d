// Stand-in for the host's VirtualFile path helper: the file's local path, or null when it has none.
package com.intellij.openapi.vfs

import java.nio.file.Path

fun VirtualFile.toNioPathOrNull(): Path? = if (isInLocalFileSystem) runCatching { toNioPath() }.getOrNull() else null
