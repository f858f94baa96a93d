// Stand-in for the host's extended file type manager.
package com.intellij.openapi.fileTypes.ex

import com.intellij.openapi.fileTypes.FileTypeManager

open class FileTypeManagerEx : FileTypeManager() {
  companion object {
    private val instance = FileTypeManagerEx()

    @JvmStatic fun getInstanceEx(): FileTypeManagerEx = instance
  }
}
