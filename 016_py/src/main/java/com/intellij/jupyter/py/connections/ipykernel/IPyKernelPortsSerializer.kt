/*
 * Reads the ports part of kernel startup parameters as ZMQ ports for the IPython kernel
 * connection.
 */
package com.intellij.jupyter.py.connections.ipykernel

import kotlinx.serialization.json.JsonObject
import org.jetbrains.kotlinx.jupyter.protocol.startup.AbstractKernelJupyterParamsSerializer
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts

object IPyKernelPortsSerializer : AbstractKernelJupyterParamsSerializer() {
  override fun deserializePorts(map: JsonObject): KernelPorts {
    // A null from tryDeserialize becomes an IllegalStateException, so callers never receive null
    // ports.
    return ZmqKernelPorts.tryDeserialize(map) ?: error("Unknown ports scheme")
  }
}
