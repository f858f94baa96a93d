/*
 * Assembles the message processors used for one notebook's front-end channel, handing each the
 * project, notebook file or API it needs; the bounds processor reports to the given listener and
 * parses with the given type reference.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.JupyterScriptMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.project.Project

// The script processor is only added when the front-end API is a preview socket.
fun createStandardMessageProcessors(
  boundsChangeListener: JupyterBoundsChangeListener,
  boundsTypeReference: TypeReference<Array<CellOutputBounds>>,
  project: Project,
  notebookFile: BackedNotebookVirtualFile,
  frontEndApi: JupyterKernelToFrontEndApi,
): List<JupyterMessageProcessor<*>> {
  // listOfNotNull drops the null left when the safe cast fails, so other APIs get three processors
  // and a preview socket gets four.
  return listOfNotNull(
    JupyterBoundsMessageProcessor(boundsTypeReference, boundsChangeListener),
    JupyterCommMessageProcessor(project, notebookFile, frontEndApi),
    JupyterLogMessageProcessor(project),
    (frontEndApi as? JupyterPreviewApiSocket)?.let { JupyterScriptMessageProcessor(project, it, notebookFile) },
  )
}
