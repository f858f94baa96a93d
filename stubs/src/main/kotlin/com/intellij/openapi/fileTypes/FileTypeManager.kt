// Stand-in for the host's file type manager: the file type registry under its older name.
package com.intellij.openapi.fileTypes

open class FileTypeManager : FileTypeRegistry() {
  companion object {
    private val instance = FileTypeManager()
    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
