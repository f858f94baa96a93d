// Stand-in for the host's console filters a frontend (thin client) applies by default; the stand-in host has none.
package com.jetbrains.thinclient.filters

import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

class ThinClientConsoleFilterProvider {
  @Suppress("UNUSED_PARAMETER")
  fun getDefaultFilters(project: Project): List<Filter> = emptyList()
}
