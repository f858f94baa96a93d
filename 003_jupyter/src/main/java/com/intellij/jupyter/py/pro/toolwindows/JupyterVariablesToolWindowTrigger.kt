/*
 * Opens the "Jupyter Variables" tool window the first time a notebook session reports its
 * variables, if the auto-show setting is on. Updates are checked on the caller's thread, and the
 * window is shown on the EDT.
 */
package com.intellij.jupyter.py.pro.toolwindows

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JupyterVariablesToolWindowTrigger(private val project: Project, private val cs: CoroutineScope) :
    JupyterRuntimeProcessListener {

    private val settings: JupyterSettings = JupyterSettings.getInstance()
    /**
     * Once set, it is never cleared in this class, so every later update returns early.
     */
    private val wasOpen = AtomicBoolean(false)

    override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
        // A null update is ignored and does not count as the first one.
        values ?: return
        if (wasOpen.get()) return
        if (!settings.autoShowVariablesToolWindowOnExecution) return

        // An update with exactly two entries does not trigger opening the tool window
        if (values.size() == 2) return
        cs.launch(Dispatchers.EDT) {
            ToolWindowManagerEx.getInstanceEx(project).getToolWindow("Jupyter Variables")?.show()
            // Set even when no tool window with that id is found and nothing is shown.
            wasOpen.set(true);
        }
    }

}
