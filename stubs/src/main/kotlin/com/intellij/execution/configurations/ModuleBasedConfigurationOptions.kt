// Stand-in for the host's stored options of a run configuration bound to a module.
package com.intellij.execution.configurations

import com.intellij.openapi.components.BaseState

open class ModuleBasedConfigurationOptions : BaseState() {
  var module by string()
}
