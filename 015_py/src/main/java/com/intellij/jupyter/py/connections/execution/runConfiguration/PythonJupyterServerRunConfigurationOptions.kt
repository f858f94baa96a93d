/*
 * Stores whether the Jupyter server runs through a Python SDK, true by default, and that SDK's
 * name.
 */
package com.intellij.jupyter.py.connections.execution.runConfiguration

import com.intellij.jupyter.core.jupyter.execution.runConfiguration.AbstractJupyterServerRunConfigurationOptions

class PythonJupyterServerRunConfigurationOptions : AbstractJupyterServerRunConfigurationOptions() {
  var useSdk by property(true)
  var sdkName by string()
}
