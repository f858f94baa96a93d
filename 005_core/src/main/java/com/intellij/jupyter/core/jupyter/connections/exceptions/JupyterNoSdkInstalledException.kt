/*
 * Signals that no Python SDK is set up, so the Jupyter server cannot start.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterNoSdkInstalledException : Exception("Python SDK is not setup. Jupyter server cannot be started.")
