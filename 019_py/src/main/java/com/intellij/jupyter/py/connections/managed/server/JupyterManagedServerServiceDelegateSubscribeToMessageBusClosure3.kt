/*
 * Suspending lambda object that passes a dialog title and text to the delegate's
 * askUserToStopOrRestart and returns the user's choice.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation

internal class JupyterManagedServerServiceDelegateSubscribeToMessageBusClosure3(
    private val receiver: JupyterManagedServerServiceDelegate,
) : suspend (String, String) -> ProcessCloseConfirmation {
    override suspend fun invoke(title: String, text: String): ProcessCloseConfirmation = receiver.askUserToStopOrRestart(title, text)
}
