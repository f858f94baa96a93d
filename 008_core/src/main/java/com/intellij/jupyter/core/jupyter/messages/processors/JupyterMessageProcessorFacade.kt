/*
 * Builds the default message processors for a notebook: bounds, comm and log processors in every
 * case, plus a script processor only when the front-end API is a preview socket.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.JupyterScriptMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.project.Project

/**
 * listOfNotNull drops the null that the safe cast gives for any other front-end API, so the list
 * then holds three processors instead of four.
 */
fun createStandardMessageProcessors(boundsChangeListener: JupyterBoundsChangeListener,
																		boundsTypeReference: TypeReference<Array<CellOutputBounds>>,
																		project: Project,
																		notebookFile: BackedNotebookVirtualFile,
																		frontEndApi: JupyterKernelToFrontEndApi): List<JupyterMessageProcessor<*>>
		= listOfNotNull(
  JupyterBoundsMessageProcessor(boundsTypeReference, boundsChangeListener),
  JupyterCommMessageProcessor(project, notebookFile, frontEndApi),
  JupyterLogMessageProcessor(),
	(frontEndApi as? JupyterPreviewApiSocket)?.let { JupyterScriptMessageProcessor(project, it, notebookFile) }
)
