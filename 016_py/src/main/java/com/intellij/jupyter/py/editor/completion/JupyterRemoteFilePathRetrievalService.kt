/*
 * Offers path completions inside Python string literals of a Jupyter notebook on a remote kernel
 * by having the kernel list the directory itself. retrieveRemoteFileLookupElements first checks
 * the session and file, then takes the literal's text up to the caret and splits it into a parent
 * directory and a name prefix. It then blocks on a Python snippet run by the kernel and parses the
 * JSON the snippet prints. Each entry becomes a lookup element with a file or folder icon,
 * filtered by the prefix. Failed calls and unparsable output yield no completions.
 */
package com.intellij.jupyter.py.editor.completion

import com.fasterxml.jackson.core.JsonProcessingException
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.isLocal
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformIcons
import com.jetbrains.python.PythonRuntimeService
import com.jetbrains.python.codeInsight.completion.RemoteFilePathRetrievalService
import com.jetbrains.python.codeInsight.completion.RuntimeLookupElement
import com.jetbrains.python.psi.PyStringElement
import javax.swing.Icon

/**
 * Provides "local" file completion for remote interpreters in a Jupyter notebook environment
 */
class JupyterRemoteFilePathRetrievalService : RemoteFilePathRetrievalService {
  companion object {
    private const val SEPARATOR = '/'

    /**
     * The snippet prints {"files": {name: isfile}} for the listing of rootDirectory, which is
     * embedded via JupyterCodeWrapper.wrapString. On error it prints a traceback to stdout
     * instead, so the JSON parse later fails and the caller returns nothing.
     */
    private fun makeCommandForExtractingPathNames(rootDirectory: String) =
      "\n" + """
      try:
          print(__import__('json').dumps({"files": {f: __import__('os.path').path.isfile(f) for f in __import__('os').listdir(${JupyterCodeWrapper.wrapString(rootDirectory)})}}))
      except Exception as e:
          __import__('traceback').print_exc(file=__import__('sys').stdout)
      """.trimIndent() + "\n"
  }

  /**
   * Returns (directory with trailing slash, last segment). For example, "data/raw/fi" gives
   * ("data/raw/", "fi"), and "fi" gives ("", "fi"). Normalizing turns backslashes into slashes
   * before the split; with no separator the unnormalized content is returned.
   */
  private fun extractPossibleParentPath(content: String): Pair<String, String> {
    val independentPath = FileUtil.normalize(content)
    val index = independentPath.lastIndexOf(SEPARATOR)
    if (index == -1) {
      return Pair("", content)
    }
    return Pair(independentPath.substring(0..index), independentPath.substring(index + 1 until independentPath.length))
  }

  private fun isKernelReady(project: Project, virtualFile: BackedNotebookVirtualFile): Boolean {
    val session = JupyterExecutionManager.getInstance(project, virtualFile).session
    // A missing session counts as not ready, and only an IDLE kernel is queried.
    return session?.internalClient?.executionState == JupyterKernelState.IDLE
  }

  private suspend fun getFilesFromRemoteServer(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, possibleRoot: String): Map<String, Boolean> {
    // A blank parent lists the kernel's working directory.
    val rootDirectory = possibleRoot.ifBlank { "./" }
    if (!isKernelReady(project, notebookVirtualFile))
      return mapOf()
    val pythonCommand = makeCommandForExtractingPathNames(rootDirectory)
    // The snippet is Python, so other notebooks get nothing.
    if (!notebookVirtualFile.isPyNotebook) return mapOf()
    val data = JupyterExecutionManager.getInstance(project, notebookVirtualFile).submitCodeAndWaitOutputText(
      pythonCommand, JupyterTaskPriority.HIGH
    )
    if (data.isFailure) {
      Logger.getInstance(JupyterRemoteFilePathRetrievalService::class.java)
        .warn("Remote path completion: incorrect python script call for ${possibleRoot} (with error ${data.exceptionOrNull()?.message})")
      return mapOf()
    }
    try {
      val typeRef = JupyterRemoteFilePathRetrievalServiceGetFilesFromRemoteServerTypeRefClosure()
      // Output without a "files" key yields an empty map rather than an error.
      val resultDict: Map<String, Map<String, Boolean>> = jackson.readValue(data.getOrThrow(), typeRef)
      return resultDict["files"] ?: mapOf()
    } catch (err: JsonProcessingException) {
      Logger.getInstance(JupyterRemoteFilePathRetrievalService::class.java)
        .warn("Remote path completion: incorrect python script call for ${possibleRoot} (with error ${data}): ${err.message}")
      return mapOf()
    }
  }

  private fun getIcon(completion: String, isFile: Boolean): Icon {
    if (isFile) {
      // Files take the icon of the type registered for their extension (empty if the name has no
      // dot), falling back to the unknown icon.
      return FileTypeManager.getInstance().getFileTypeByExtension(completion.substringAfterLast(".", "")).icon
             ?: AllIcons.FileTypes.Unknown
    }
    return PlatformIcons.FOLDER_ICON
  }

  private fun canComplete(project: Project, originalFile: PsiFile, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val session = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session ?: return false
    if (session.connectionParameters.isLocal) {
      return false // only remote connections are completed here
    }
    // Files in a Pydev console are excluded even on remote connections.
    return !PythonRuntimeService.getInstance().isInPydevConsole(originalFile)
  }

  private fun getContent(parameters: CompletionParameters): String? {
    val currentElement = parameters.position
    if (currentElement !is PyStringElement) return null

    val text = currentElement.text
    // Cuts from the start of the literal's content to the caret, made relative by subtracting the
    // element's start. For example, element at 100 with text 'data/x' and caret at 106 gives
    // substring(1, 6) = "data/".
    return text?.substring(currentElement.contentRange.startOffset, parameters.offset - currentElement.textRange.startOffset)
  }

  override fun retrieveRemoteFileLookupElements(parameters: CompletionParameters): Map<String, RuntimeLookupElement> {
    val project = parameters.editor.project ?: return emptyMap()
    val originalFile = parameters.originalFile
    val virtualFile = originalFile.virtualFile ?: return emptyMap()
    val notebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return emptyMap()

    if (!canComplete(project, originalFile, notebookVirtualFile)) {
      return emptyMap()
    }

    val content = getContent(parameters) ?: return emptyMap()
    val (parentPath, prefix) = extractPossibleParentPath(content)

    // Blocks the completion thread for the kernel round trip while still honouring completion
    // cancellation.
    return runBlockingMaybeCancellable {
      // Keys stay the bare entry names; the matcher checks them against only the last typed
      // segment, so "data/fi" offers "file.csv".
      getFilesFromRemoteServer(project, notebookVirtualFile, parentPath).mapValues { (completion, isFile) ->
        RuntimeLookupElement(LookupElementBuilder.create(completion)
                               .withTypeText("Remote path")
                               .withIcon(getIcon(completion, isFile)),
                             PlainPrefixMatcher(prefix))
      }
    }
  }
}
