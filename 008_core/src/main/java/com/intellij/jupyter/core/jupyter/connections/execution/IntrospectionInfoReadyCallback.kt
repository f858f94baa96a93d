/*
 * Defines an extension point whose implementations are handed a project and an introspection
 * string; callers reach the registered implementations through EP_NAME.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface IntrospectionInfoReadyCallback {
  fun introspectionInfoReady(project: Project, info: String)

  companion object {
    val EP_NAME: ExtensionPointName<IntrospectionInfoReadyCallback> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.introspectionInfoReadyCallback")
  }
}
