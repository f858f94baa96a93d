// Stand-in for the host's switch between the new and the classic UI; the registry key "ide.experimental.ui" chooses it.
package com.intellij.ui

import com.intellij.openapi.util.registry.Registry

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = Registry.`is`("ide.experimental.ui", true)
}
