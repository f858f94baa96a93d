/*
 * Wraps a session-verification failure in a fixed localized dialog message, keeping the cause.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterBundle

class JupyterVerifySessionException(t: Throwable) : JupyterExecutionException(JupyterBundle.message("dialog.message.verify.session.failed"), t)
