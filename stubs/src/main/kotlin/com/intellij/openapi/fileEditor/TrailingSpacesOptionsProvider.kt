// Stand-in for the host's extension that overrides how trailing spaces and the final newline are handled on save, per file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface TrailingSpacesOptionsProvider {
  /** Null values keep the editor settings. */
  interface Options {
    val stripTrailingSpaces: Boolean?
    val ensureNewLineAtEOF: Boolean?
    val removeTrailingBlankLines: Boolean?
    val changedLinesOnly: Boolean?
    val keepTrailingSpacesOnCaretLine: Boolean?
  }

  fun getOptions(project: Project, file: VirtualFile): Options?
}
