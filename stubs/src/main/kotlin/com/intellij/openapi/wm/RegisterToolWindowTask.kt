// Stand-in for the host's request to register a tool window.
package com.intellij.openapi.wm

data class RegisterToolWindowTask(
  val id: String,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.LEFT,
  val canCloseContent: Boolean = true,
)
