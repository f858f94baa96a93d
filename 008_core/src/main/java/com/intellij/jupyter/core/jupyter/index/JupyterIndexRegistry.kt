/*
 * Reports the Jupyter index as enabled only in PyCharm or DataSpell with the jupyter.index.enabled
 * registry flag set.
 */
package com.intellij.jupyter.core.jupyter.index

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils

object JupyterIndexRegistry {
  val isEnabled get () = (PlatformUtils.isPyCharm() || PlatformUtils.isDataSpell()) && Registry.`is`("jupyter.index.enabled")
}
