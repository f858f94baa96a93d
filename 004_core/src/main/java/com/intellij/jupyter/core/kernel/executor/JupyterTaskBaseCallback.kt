package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter

/**
 * Base of the callbacks a kernel task carries: every message hook is a no-op, so a task callback
 * overrides only the messages it handles. The executor passes them to the session after the
 * callbacks created by the extensions.
 */
abstract class JupyterTaskBaseCallback : JupyterExecutionCallbackAdapter()
