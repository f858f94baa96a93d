/*
 * Chooses a highlighter for each file: backed notebook files get the Jupyter highlighter,
 * VirtualFileImpl files are colored as JSON (or plain text), and all other files use the
 * highlighter for the fileType they were passed.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.fileTypes.EditorHighlighterProvider
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl

class JupyterEditorHighlighterProvider : EditorHighlighterProvider {
  override fun getEditorHighlighter(
    project: Project?,
    fileType: FileType,
    virtualFile: VirtualFile?,
    colors: EditorColorsScheme,
  ): EditorHighlighter {
    // A non-null result from takeIfBacked marks a backed notebook file; this check runs first, so
    // it wins over the JSON branch below.
    if (virtualFile != null && BackedNotebookVirtualFile.takeIfBacked(virtualFile) != null) {
      return JupyterEditorHighlighter(project, virtualFile, colors)
    }
    // Files that are VirtualFileImpl are colored as JSON whatever fileType was passed in.
    return if (virtualFile is VirtualFileImpl) {
      var detectedFileType = FileTypeManager.getInstance().getFileTypeByExtension("json")
      if (detectedFileType == UnknownFileType.INSTANCE) {
        // no JSON file type registered, fall back to plain text
        detectedFileType = PlainTextFileType.INSTANCE
      }

      // The highlighter is built through the factory from the syntax highlighter of whichever type
      // was detected above.
      EditorHighlighterFactory.getInstance().createEditorHighlighter(
        SyntaxHighlighterFactory.getSyntaxHighlighter(detectedFileType, project, virtualFile),
        colors
      )
    }
    else {
      // Every other file keeps the syntax highlighter registered for the passed fileType.
      EditorHighlighterFactory.getInstance().createEditorHighlighter(
        SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, virtualFile),
        colors
      )
    }
  }
}
