package com.intellij.jupyter.py.jupyterConsole

// Reference to JupyterConsoleView.updateVariablesPanel used as an update callback
internal class JupyterConsoleViewClosure3(private val receiver: JupyterConsoleView) : () -> Unit {
    override fun invoke() {
        receiver.updateVariablesPanel()
    }
}
