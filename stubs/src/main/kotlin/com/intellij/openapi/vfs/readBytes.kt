// Stand-in for the host's helper that reads a virtual file's content.
package com.intellij.openapi.vfs

fun VirtualFile.readBytes(): ByteArray = contentsToByteArray()
