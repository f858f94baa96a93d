/*
 * Lists a directory on the kernel's side by running a generated Python snippet in the notebook's
 * Jupyter kernel and parsing what it prints. The caller gives a directory path, and the result
 * maps each entry name to whether it is a regular file. Nothing is sent unless the kernel is
 * working and the notebook is a Python notebook. Any submission or parse failure is logged and
 * returns an empty map rather than throwing.
 */
package com.intellij.jupyter.py.editor.completion

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object JupyterRemoteCompletionRequests {
  suspend fun getFilesFromRemoteServer(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, possibleRoot: String): Map<String, Boolean> {
    // A blank root becomes "./", so an empty prefix lists the kernel process's current working
    // directory.
    val rootDirectory = possibleRoot.ifBlank { "./" }
    if (!JupyterExecutionManager.getInstance(project, notebookVirtualFile).isKernelWorking()) {
      return emptyMap()
    }
    val pythonCommand = makeCommandForExtractingPathNames(rootDirectory)
    if (!notebookVirtualFile.isPyNotebook) {
      return emptyMap()
    }
    val data = JupyterExecutionManager.getInstance(project, notebookVirtualFile)
      .submitCodeAndWaitOutputText(pythonCommand, JupyterTaskPriority.HIGH)

    // A failed submission is logged with the exception message and yields no completions.
    if (data.isFailure) {
      val logger = Logger.getInstance(JupyterRemoteCompletionRequests::class.java)
      logger.warn("Remote path completion: incorrect python script call for $possibleRoot (with error ${data.exceptionOrNull()?.message})")
      return emptyMap()
    }

    // The script prints traceback text instead of JSON when listing fails, so that output makes
    // readValue throw and lands in the catch. Valid JSON without a "files" key gives an empty map.
    return try {
      val typeRef = object : TypeReference<Map<String, Map<String, Boolean>>>() {}
      val result = jackson.readValue<Map<String, Map<String, Boolean>>>(data.getOrThrow(), typeRef)
      result["files"] ?: emptyMap()
    } catch (err: JsonProcessingException) {
      val logger = Logger.getInstance(JupyterRemoteCompletionRequests::class.java)
      logger.warn("Remote path completion: incorrect python script call for $possibleRoot (with error $data): ${err.message}")
      emptyMap()
    }
  }

  private fun makeCommandForExtractingPathNames(rootDirectory: String): String {
    // Builds a script that prints a JSON object mapping each entry of the directory to whether it is a file.
    // The directory is passed through wrapString so it is embedded as a Python string literal.
    // __import__(...) allows imports as a part of expressions.
    val wrappedRoot = JupyterCodeWrapper.wrapString(rootDirectory)
    // For a directory holding "a.txt" and "sub", the script prints {"files": {"a.txt": true,
    // "sub": false}}.
    return """
try:
    print(__import__('json').dumps({"files": {f: __import__('os.path').path.isfile(__import__('os.path').path.join(${wrappedRoot}, f)) for f in __import__('os').listdir(${wrappedRoot})}}))
except Exception as e:
    __import__('traceback').print_exc(file=__import__('sys').stdout)
"""
  }
}
