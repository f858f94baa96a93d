/*
 * Rejects an SDK by name, with a fixed message saying only local and WSL interpreters are
 * supported.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.openapi.projectRoots.Sdk

class JupyterUnsupportedSdkException(val sdk: Sdk): Exception("Python SDK ${sdk.name} is not supported. We support only local and WSL interpreters.\n" +
         "To work with remote servers configure Jupyter server or use Jetbrains Remote Dev.")
