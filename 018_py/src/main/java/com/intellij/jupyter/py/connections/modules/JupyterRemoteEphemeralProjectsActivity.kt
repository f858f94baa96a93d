/*
 * Runs at project startup and makes sure an ephemeral module exists for each remote Jupyter
 * authority known to the connection settings. Each authority is resolved through the remote file
 * system, which creates it if absent, and handed to the project's module manager.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.modules.JupyterRemoteEphemeralModuleManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class JupyterRemoteEphemeralProjectsActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Returns before touching settings or modules when the application runs in unit-test mode.
    if (ApplicationManager.getApplication().isUnitTestMode) return

    val authorities = JupyterConnectionSettingsManager.getInstance().knownAuthorities
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)
    authorities
      .map { JupyterRemoteFileSystem.getInstance().getOrCreateAuthority(it) }
      .forEach {
        manager.ensureModuleInitialized(it)
      }
  }
}
