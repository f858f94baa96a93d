/*
 * Runs when a project starts. It reads the authorities known to the connection settings manager
 * and resolves each one to its root in the remote file system through getOrCreateAuthority. It
 * then asks the project's ephemeral module manager to ensure a module for every root.
 */
package com.intellij.jupyter.core.jupyter.remote.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * On project startup, initializes an ephemeral module for each known remote authority.
 */
class JupyterRemoteEphemeralProjectsActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // In unit test mode this activity creates no authority roots or modules.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return
    }

    val authorities = JupyterConnectionSettingsManager.getInstance().knownAuthorities
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)

    // initialize a module for each known authority
    val authorityFiles = authorities.map { JupyterRemoteFileSystem.getInstance().getOrCreateAuthority(it) }
    // All roots are resolved before any module is set up; with no known authorities, both steps do
    // nothing.
    authorityFiles.forEach {
      manager.ensureModuleInitialized(it)
    }
  }
}
