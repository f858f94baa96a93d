/*
 * Receives introspection info text for a project and hands it unchanged to that project's
 * JupyterIntrospectionManager service through updateIntrospectionInfo. When JupyterLicence reports
 * an unpaid version, the info is dropped and nothing is updated.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.IntrospectionInfoReadyCallback
import com.intellij.jupyter.core.jupyter.variables.introspect.JupyterIntrospectionManager
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

internal class PythonIntrospectionInfoReadyCallback : IntrospectionInfoReadyCallback {
  override fun introspectionInfoReady(project: Project, info: String) {
    if (JupyterLicence.isUnpaidVersion()) return
    project.service<JupyterIntrospectionManager>().updateIntrospectionInfo(info)
  }
}
