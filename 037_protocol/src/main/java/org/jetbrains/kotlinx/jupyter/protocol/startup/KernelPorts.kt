package org.jetbrains.kotlinx.jupyter.protocol.startup

import kotlinx.serialization.json.JsonObject

/**
 * The ports part of a kernel's connection parameters; each kind of ports writes its own fields of
 * the connection file.
 */
interface KernelPorts {
    /** The connection-file fields that hold these ports. */
    fun serialize(): JsonObject
}
