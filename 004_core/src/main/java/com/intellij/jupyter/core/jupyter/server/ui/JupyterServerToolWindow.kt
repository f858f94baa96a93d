/*
 * Helpers for the project's single tool window with id "Jupyter": looking it up, creating it on
 * demand with its icon, and attaching close listeners to the content of a server session.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import org.jetbrains.annotations.Nls

private const val JUPYTER_TOOL_WINDOW_ID = "Jupyter"

/**
 * Returns null until some call to getOrCreateJupyterToolWindow has registered the window in this
 * project.
 */
fun getJupyterToolWindow(project: Project): ToolWindow? {
  return ToolWindowManager.getInstance(project).getToolWindow(JUPYTER_TOOL_WINDOW_ID)
}

fun getOrCreateJupyterToolWindow(project: Project): ToolWindow {
  val manager = ToolWindowManager.getInstance(project)
  val alreadyCreatedUtWindow = manager.getToolWindow(JUPYTER_TOOL_WINDOW_ID)

  // Registration happens only on the first call, at the bottom anchor with closable content; later
  // calls reuse that window unchanged.
  val toolWindow = alreadyCreatedUtWindow
                     ?: manager.registerToolWindow(RegisterToolWindowTask(JUPYTER_TOOL_WINDOW_ID, ToolWindowAnchor.BOTTOM, canCloseContent = true))

  // The icon is set on every call, including when the window already existed.
  toolWindow.icon = JupyterCoreIcons.JupyterToolWindow

  return toolWindow
}

/**
 * Attaches a close listener for the Jupyter server [content].
 */
fun attachJupyterServerContentCloseListener(content: Content,
                                            project: Project,
                                            @Nls sessionName: String,
                                            handler: KillableProcessHandler) {
  // The created object is not kept here, so any effect comes from its constructor.
  JupyterServerContentCloseListener(content, project, sessionName, handler)
}
