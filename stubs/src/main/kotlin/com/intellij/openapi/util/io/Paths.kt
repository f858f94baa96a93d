// Stand-in for the host's string path helper: the path, or null when the string is no valid path.
package com.intellij.openapi.util.io

import java.nio.file.InvalidPathException
import java.nio.file.Path

fun String.toNioPathOrNull(): Path? = try { Path.of(this) } catch (e: InvalidPathException) { null }
