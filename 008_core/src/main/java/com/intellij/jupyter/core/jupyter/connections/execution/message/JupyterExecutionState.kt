/*
 * Maps execution state strings sent by the kernel to enum constants.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterExecutionState(
    val value: String
) {
    STARTING("starting"),
    BUSY("busy"),
    IDLE("idle"),
    ERROR("error");

    companion object {
        private val values = entries.associateBy(JupyterExecutionState::value)
        /**
         * An unknown string throws through !! rather than returning null.
         */
        fun byValue(value: String) = values[value]!!
    }
}
