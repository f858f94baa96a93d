/*
 * Maps a remote directory path to Jupyter's notebook directory command-line option.
 */
package com.intellij.jupyter.py.connections.managed.server

internal object JupyterServerCommandsJupyterTargetedCommandLinePythonModuleExecutionClosure1x3 : Function1<String, String> {
    override fun invoke(remotePath: String): String = "--notebook-dir=$remotePath"
}
