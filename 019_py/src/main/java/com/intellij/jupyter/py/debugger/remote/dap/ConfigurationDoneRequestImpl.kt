/*
 * Concrete configurationDone request; arguments may be null, as the marker type holds nothing.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ConfigurationDoneRequestImpl(
        override val seq: Int,
        override val arguments: ConfigurationDoneArguments?
) : ConfigurationDoneRequest
