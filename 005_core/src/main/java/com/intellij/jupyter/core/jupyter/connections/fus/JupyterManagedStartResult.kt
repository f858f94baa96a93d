package com.intellij.jupyter.core.jupyter.connections.fus

/**
 * Result of a managed server start, reported to usage statistics.
 */
enum class JupyterManagedStartResult {
  /**
   * Constant names are logged as values, so renaming one changes the reported data.
   */
  SUCCESS,
  PACKAGE_INSTALL_FAILED,
  SERVER_ERROR,
  NO_PROJECT_SDK,
  UNSUPPORTED_SDK,
  PROCESS_STOPPED_ON_START,
  UNKNOWN_ERROR,
}
