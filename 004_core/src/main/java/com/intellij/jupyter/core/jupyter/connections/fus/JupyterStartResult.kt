package com.intellij.jupyter.core.jupyter.connections.fus

/*
Statistic is based on the start Jupyter server state
 */
enum class JupyterStartResult {
  /**
   * Values are statistic outcomes of starting a Jupyter server; renaming one changes what is
   * reported.
   */
  SUCCESS,
  PACKAGE_INSTALL_FAILED,
  VERIFY_FAILED,
  PROCESS_UNEXPECTED_STOP_ON_START_ERROR,
  PROCESS_START_FAILED,
  SDK_READ_ONLY,
  UNKNOWN_ERROR
}
