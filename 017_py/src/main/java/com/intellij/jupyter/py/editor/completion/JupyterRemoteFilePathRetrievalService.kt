/*
 * Supplies path completions inside Python string literals in notebooks whose kernel connection is
 * not local. The text from the opening quote to the caret is split at its last '/' into a parent
 * directory and a trailing prefix. The parent is listed through JupyterRemoteCompletionRequests on
 * the kernel. Each entry becomes a lookup element with a file-type or folder icon, matched only
 * against the trailing prefix. Any failed precondition returns an empty map.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.isLocal
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformIcons
import com.jetbrains.python.PythonRuntimeService
import com.jetbrains.python.codeInsight.completion.RuntimeLookupElement
import com.jetbrains.python.codeInsight.completion.runtime.patProvider.RemoteFilePathRetrievalService
import com.jetbrains.python.psi.PyStringElement
import javax.swing.Icon

class JupyterRemoteFilePathRetrievalService : RemoteFilePathRetrievalService {
  companion object {
    private const val SEPARATOR = '/'
  }

  override fun retrieveRemoteFileLookupElements(parameters: CompletionParameters): Map<String, RuntimeLookupElement> {
    val project = parameters.editor.project ?: return emptyMap()
    val originalFile = parameters.originalFile
    // Only notebook-backed files qualify; others give no completions.
    val notebookVirtualFile = originalFile.virtualFile?.let(BackedNotebookVirtualFile::takeIfBacked) ?: return emptyMap()

    if (!canComplete(project, originalFile, notebookVirtualFile)) {
      return emptyMap()
    }
    val content = getContent(parameters)
    if (content != null) {
      // For example, "data/sub/fi" gives ("data/sub/", "fi"), and "fi" gives ("", "fi"), which the
      // request turns into "./".
      val (parentPath, prefix) = extractPossibleParentPath(content)
      // This blocks until the kernel answers, but completion cancellation can still interrupt it.
      val remoteFiles = runBlockingMaybeCancellable { JupyterRemoteCompletionRequests.getFilesFromRemoteServer(project, notebookVirtualFile, parentPath) }
      return runBlockingMaybeCancellable {
        // Entry names are used as-is. The matcher holds only the segment after the last '/', so
        // "fi" keeps "file.csv" and drops "other.txt".
        remoteFiles.mapValues { (completion: String, isFile: Boolean) ->
          RuntimeLookupElement(
            LookupElementBuilder
              .create(completion)
              .withTypeText("Remote path")
              .withIcon(getIcon(completion, isFile)),
            PlainPrefixMatcher(prefix),
          )
        }
      }
    } else {
      return emptyMap()
    }
  }

  private fun extractPossibleParentPath(content: String): Pair<String, String> {
    // FileUtil.normalize turns backslashes into '/', so Windows-style input splits the same way.
    // With no separator, the original text is returned unchanged.
    val independentPath = FileUtil.normalize(content)
    val index: Int = independentPath.lastIndexOf(SEPARATOR)
    if (index == -1) {
      return Pair("", content)
    }
    // The range 0..index keeps the trailing '/' in the parent path.
    return Pair(independentPath.substring(0 .. index), independentPath.substring(index + 1))
  }

  private fun getIcon(completion: String, isFile: Boolean): Icon {
    return if (isFile) {
      // The icon comes from the text after the last dot, and a name with no dot uses an empty
      // extension. If the file type has no icon, the unknown-type icon is used.
      FileTypeManager.getInstance().getFileTypeByExtension(completion.substringAfterLast(".", "")).icon ?: AllIcons.FileTypes.Unknown
    } else PlatformIcons.FOLDER_ICON
  }

  private fun canComplete(
    project: Project,
    originalFile: PsiFile,
    notebookVirtualFile: BackedNotebookVirtualFile,
  ): Boolean {
    // Completion needs an existing session on a non-local connection, and the file must not be in
    // a PyDev console.
    val session = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session ?: return false
    if (session.connectionParameters.isLocal()) {
      return false
    }
    if (PythonRuntimeService.getInstance().isInPydevConsole(originalFile)) {
      return false
    }
    return true
  }

  private fun getContent(parameters: CompletionParameters): String? {
    val currentElement = parameters.position
    if (currentElement !is PyStringElement) return null
    val text = currentElement.text
    // Offsets are made relative to the element. For `'ab/c'` starting at 100, with the caret at
    // 104 and the content starting at 1, substring(1, 4) gives "ab/".
    return text.substring(currentElement.contentRange.startOffset, parameters.offset - currentElement.textRange.startOffset)
  }
}
