/*
 * Persisted settings for a Jupyter server run configuration: default command-line flags, an
 * optional executable path and environment variables, with Generic as the concrete options type.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.ModuleBasedConfigurationOptions

abstract class AbstractJupyterServerRunConfigurationOptions : ModuleBasedConfigurationOptions() {

  var commandLineArguments by string("--no-browser --NotebookApp.log_level=DEBUG --KernelApp.log_level=DEBUG")

  var jupyterAbsolutePath by string()

  var environmentVariables by map<String, String>()

  class Generic : AbstractJupyterServerRunConfigurationOptions()
}
