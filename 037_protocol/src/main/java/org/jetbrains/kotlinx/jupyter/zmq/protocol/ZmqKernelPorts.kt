package org.jetbrains.kotlinx.jupyter.zmq.protocol

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts

/** The port of each of a kernel's ZMQ channels. */
data class ZmqKernelPorts(val ports: Map<JupyterZmqSocketType, Int>) : KernelPorts {
    override fun serialize(): JsonObject = buildJsonObject {
        // Only the channels present in the map are written.
        ports.forEach { (type, port) -> put(type.portField, port) }
    }

    companion object {
        /** Reads the ZMQ ports layout; null when the fields lack the port of any channel. */
        fun tryDeserialize(map: JsonObject): ZmqKernelPorts? {
            // The return inside this inline lambda leaves tryDeserialize, so one missing or
            // non-integer port gives null.
            val ports = JupyterZmqSocketType.entries.associateWith { type ->
                (map[type.portField] as? JsonPrimitive)?.intOrNull ?: return null
            }
            return ZmqKernelPorts(ports)
        }
    }
}

/**
 * Picks a free loopback port for every channel. All are held open until each is picked, so no
 * two channels get the same port; they are free again when this returns, for the kernel to bind.
 */
fun createRandomZmqKernelPorts(): ZmqKernelPorts {
    val loopback = InetAddress.getByName("127.0.0.1")
    val sockets = mutableListOf<ServerSocket>()
    try {
        val ports = JupyterZmqSocketType.entries.associateWith {
            // Port 0 lets the system choose the port. Binding to loopback keeps the socket off
            // other interfaces.
            ServerSocket(0, 1, loopback).also(sockets::add).localPort
        }
        return ZmqKernelPorts(ports)
    } finally {
        // Runs even when one ServerSocket fails, so the sockets opened before it are closed.
        sockets.forEach { it.close() }
    }
}
