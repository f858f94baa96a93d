package org.jetbrains.kotlinx.jupyter.protocol.startup

/**
 * What a kernel's connection file holds: the transport and host its sockets listen on, their
 * ports, and the key and scheme that sign its messages (no key: messages go unsigned).
 */
data class KernelJupyterParams(
    val signatureScheme: String?,
    val key: String?,
    val host: String,
    val ports: KernelPorts,
    val transport: String? = "tcp",
)
