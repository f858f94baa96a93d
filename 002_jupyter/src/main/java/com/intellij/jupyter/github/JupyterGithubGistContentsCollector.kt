/*
 * Turns a notebook editor's selection into a gist, and passes other editors to the default
 * collector. For the selection, header lines beginning with "#%%" are cut out. The gist file takes
 * the notebook's base name and the extension of its detected language. Whole-file content for a
 * notebook, even one reached through an injected file window, is the notebook's JSON text.
 */
package com.intellij.jupyter.github

import com.intellij.injected.editor.EditorWindow
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.NotebookLanguageDetector
import com.intellij.jupyter.core.jupyter.helper.getNotebookJsonText
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.github.DefaultGithubGistContentsCollector
import org.jetbrains.plugins.github.api.data.request.GithubGistRequest

@Suppress("UnstableApiUsage")
private class JupyterGithubGistContentsCollector : DefaultGithubGistContentsCollector() {
  /**
   * Returns a name only for a notebook editor with a selection and exactly one file; otherwise
   * null.
   */
  fun getGistFileName(editor: Editor?, files: Array<VirtualFile>?): String? {
    return editor
      ?.toJupyter()
      ?.let { jupyterEditor -> files?.singleOrNull()?.takeIf { jupyterEditor.selectionModel.selectedText != null } }
      ?.let { createFileNameForSelection(it) }
  }

  override fun getContentFromEditor(editor: Editor, file: VirtualFile?): List<GithubGistRequest.FileContent>? {
    // Editors that are not notebooks, even behind an injected window, keep the default behaviour.
    val jupyterEditor = (editor.toJupyter() ?: return super.getContentFromEditor(editor, file))
    val selectedText = jupyterEditor.selectionModel.selectedText ?: return null

    // Cell separators would be changed to fit whole file, but it does not give many bonuses and rather spoil selection.
    // Therefore, they would be cut.
    val separatorString = FileDocumentManager.getInstance().getLineSeparator(file, editor.project)

    // The header line's text is removed, but its trailing separator is captured and kept. For
    // example, with "\n", "#%% a\nx=1" becomes "\nx=1".
    val cellSeparatorRegex = "^#%%[^\\n\\r]*(($separatorString)?)".toRegex(RegexOption.MULTILINE)
    val cleanSelectedText = selectedText.replace(cellSeparatorRegex) { it.groupValues[1] }

    // A selection made only of cell headers yields no gist.
    if (cleanSelectedText.isBlank()) {
      return null
    }

    val fileNameWithExtension = createFileNameForSelection(file)
    return listOf(GithubGistRequest.FileContent(fileNameWithExtension, cleanSelectedText))
  }

  /**
   * An injected editor window is unwrapped to its host editor before the notebook check.
   */
  private fun Editor.toJupyter(): Editor? =
    ((this as? EditorWindow)?.delegate ?: this).takeIf { it.isJupyter }


  /**
   * A notebook "a.ipynb" detected as a language with extension "py" gives "a.py"; with no file the
   * name before the dot is empty.
   */
  private fun createFileNameForSelection(notebookFile: VirtualFile?): String {
    val language = NotebookLanguageDetector.detectLanguage(notebookFile)
    val nameWithoutExtension = (notebookFile?.nameWithoutExtension ?: "")
    val extension: String = language?.associatedFileType?.defaultExtension ?: PlainTextFileType.INSTANCE.defaultExtension
    val fileNameWithExtension = "$nameWithoutExtension.${extension}"
    return fileNameWithExtension
  }

  override fun getFileContentInternal(file: VirtualFile): String? {
    // Unwraps an injected file window, so the notebook's JSON is returned instead of the fragment.
    val parentFile = (file as? VirtualFileWindow)?.delegate ?: file
    if (parentFile.fileType == JupyterFileType) {
      return getNotebookJsonText(parentFile)
    }
    return super.getFileContentInternal(file)
  }


}
