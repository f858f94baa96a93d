// Stand-in for the host's access point to the running application.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginRegistry

object ApplicationManager {
  @JvmStatic fun getApplication(): Application = PluginRegistry.application
}
