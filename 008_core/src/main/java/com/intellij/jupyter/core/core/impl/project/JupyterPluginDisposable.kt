/*
 * Provides an empty Disposable registered as both an application service and a project service,
 * usable as a parent whose lifetime ends with the application or the project.
 */
package com.intellij.jupyter.core.core.impl.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.APP, Service.Level.PROJECT)
class JupyterPluginDisposable : Disposable {
  override fun dispose() = Unit

  companion object {
    fun getInstance(): JupyterPluginDisposable = service()
    fun getInstance(project: Project): Disposable = project.getService(JupyterPluginDisposable::class.java)
  }
}
