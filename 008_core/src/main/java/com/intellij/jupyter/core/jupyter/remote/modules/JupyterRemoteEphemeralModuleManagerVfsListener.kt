/*
 * Reacts to remote file system events for one project: when an authority is created and the event
 * carries a file, module setup for that file is launched through launchEdt, and all other events
 * are ignored.
 */
package com.intellij.jupyter.core.jupyter.remote.modules

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.project.Project

class JupyterRemoteEphemeralModuleManagerVfsListener(val project: Project) : JupyterVFileEvent.Listener {
  override operator fun invoke(event: JupyterVFileEvent) {
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)

    when (event) {
      is JupyterVFileEvent.AuthorityCreated -> event.file?.let {
        // The setup is launched rather than run inline, so invoke returns before the module
        // exists; an event with a null file launches nothing.
        launchEdt {
          manager.ensureModuleInitialized(it)
        }
      }
      else -> {
        // ignore other events
      }
    }
  }
}
