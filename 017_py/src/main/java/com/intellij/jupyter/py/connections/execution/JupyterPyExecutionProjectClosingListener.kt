/*
 * When a project closes, marks it as closing and then, under a blocking modal progress, stops or
 * detaches every managed Jupyter server whose module belongs to that project. Servers of other
 * open projects are left alone. The closing marker is set before shutdown starts, so code that
 * reads that key already sees the project as closing while its servers stop.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

class JupyterPyExecutionProjectClosingListener : ProjectCloseListener {

    override fun projectClosing(project: Project) {
        project.putUserData(JupyterSuspendDisposer.JUPYTER_PROJECT_CLOSING_KEY, Unit)

        runWithModalProgressBlocking(
            project,
            JupyterPyBundle.message("jupyter.servers.shutdown.progress.title"),
        ) {
            val service = JupyterManagedServersService.getInstance()
            val managedServers = service.getAllServersConfigs()

            val runningProjectServers = managedServers.filter { it.module.project == project }

            val logger = thisLogger()
            logger.debug("Found ${runningProjectServers.size} running project servers")

            runningProjectServers.forEach {
                // Servers are handled one at a time with the TERMINATE confirmation, and closing
                // waits until all of them have been processed.
                service.stopOrDetach(it, ProcessCloseConfirmation.TERMINATE)
            }
            logger.debug("Finish stop servers")
        }
    }
}
