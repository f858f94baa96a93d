// Stand-in for the host's file type contract.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
  val name: String
  val description: String
  val defaultExtension: String
  val icon: Icon?
  val isBinary: Boolean get() = false
  val isReadOnly: Boolean get() = false
  val displayName: String get() = name
  fun getCharset(file: com.intellij.openapi.vfs.VirtualFile, content: ByteArray): String? = null
}
