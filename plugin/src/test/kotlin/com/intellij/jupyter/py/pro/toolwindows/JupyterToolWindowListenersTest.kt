/*
 * Publishes events straight onto the project and application message buses and checks what the
 * registered listeners leave behind. In the first test, a notebook's environment update shows the
 * variables tool window, and hiding that window clears the auto-show setting. In the second,
 * projectClosing marks the project as closing. Each test instance gets its own temp directory,
 * project and Jupyter Variables tool window.
 */
package com.intellij.jupyter.py.pro.toolwindows

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.xdebugger.frame.XValueChildrenList
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The project and application listeners plugin.xml registers, told through their topics as the host and the kernel's
 * environment service tell them: the variables tool window and the project's closing.
 */
class JupyterToolWindowListenersTest {
  private val dir = Files.createTempDirectory("listeners")
  private val project = ProjectImpl(dir).also { ApplicationManager.getApplication() }
  /**
   * Registered anew for each test instance; the first test reads its visibility.
   */
  private val variables = ToolWindowManager.getInstance(project).registerToolWindow(RegisterToolWindowTask("Jupyter Variables"))

  @Test
  fun `the variables tool window opens when a notebook's variables first come, and is no longer opened once hidden`() {
    // The file only has to exist in the virtual file system to identify the notebook in the event.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.ipynb"), "{}"))!!
    // Turned on so that the update shows the window; the hide event later must clear it.
    JupyterSettings.getInstance().autoShowVariablesToolWindowOnExecution = true
    project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC).notebookSessionEnvironmentUpdated(file, XValueChildrenList())
    // The window may be shown asynchronously, so visibility is polled for up to 100 × 50 ms = 5 s
    // before the assertion.
    for (attempt in 1..100) if (!variables.isVisible) Thread.sleep(50)
    assertTrue(variables.isVisible)
    // The hide is published as an event instead of actually hiding the window.
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)
      .stateChanged(ToolWindowManager.getInstance(project), variables, ToolWindowManagerListener.ToolWindowManagerEventType.HideToolWindow)
    assertFalse(JupyterSettings.getInstance().autoShowVariablesToolWindowOnExecution)
  }

  @Test
  fun `a closing project is marked so, so that its sessions' deletion is not told`() {
    // Published on the application bus, where the close listener is registered.
    ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC).projectClosing(project)
    assertTrue(with(JupyterSuspendDisposer) { project.isProjectClosing() })
  }
}
