/*
 * Checks the ZMQ transport in two tests. The first writes random ports to connection-file JSON
 * with the serializer below and reads them back unchanged, and it checks that a map without
 * stdin_port is rejected. The second links two PAIR sockets on loopback through cancellable
 * wrappers, exchanges messages, and checks that cancel releases a pending receive with null.
 */
package org.jetbrains.kotlinx.jupyter

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.jetbrains.kotlinx.jupyter.protocol.startup.AbstractKernelJupyterParamsSerializer
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelJupyterParams
import org.jetbrains.kotlinx.jupyter.zmq.protocol.JupyterZmqSocketType
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqSocketWithCancellationImpl
import org.jetbrains.kotlinx.jupyter.zmq.protocol.createRandomZmqKernelPorts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zeromq.SocketType
import org.zeromq.ZContext

class ZmqProtocolTest {
    private val serializer = object : AbstractKernelJupyterParamsSerializer() {
        // A null from tryDeserialize becomes an exception through error(), so a connection file
        // without ZMQ ports fails to decode instead of giving params without ports.
        override fun deserializePorts(map: JsonObject) = ZmqKernelPorts.tryDeserialize(map) ?: error("no ZMQ ports")
    }

    @Test
    fun `random kernel ports go through a connection file and back`() {
        val ports = createRandomZmqKernelPorts()
        // A set drops duplicate port numbers, so equal sizes mean no two socket types share a
        // port.
        assertEquals(JupyterZmqSocketType.entries.size, ports.ports.values.toSet().size)
        val params = KernelJupyterParams("hmac-sha256", "secret", "127.0.0.1", ports)

        val text = Json.encodeToString(serializer, params)

        // hb_port must appear followed by a bare JSON number; the whole text is the failure
        // message.
        assertTrue("\"hb_port\":${ports.ports[JupyterZmqSocketType.HB]}" in text, text)
        assertEquals(params, Json.decodeFromString(serializer, text))
        // Dropping the single entry stdin_port from the serialized map is enough for
        // tryDeserialize to give null.
        assertNull(ZmqKernelPorts.tryDeserialize(JsonObject(ports.serialize() - "stdin_port")))
    }

    @Test
    fun `sockets exchange a message and a cancel releases a waiting receive`() {
        val port = createRandomZmqKernelPorts().ports.getValue(JupyterZmqSocketType.SHELL)
        ZContext().use { context ->
            val server = context.createSocket(SocketType.PAIR).apply { bind("tcp://127.0.0.1:$port") }
            val client = context.createSocket(SocketType.PAIR).apply { connect("tcp://127.0.0.1:$port") }
            ZmqSocketWithCancellationImpl(context, server, "server").use { serverSocket ->
                ZmqSocketWithCancellationImpl(context, client, "client").use { clientSocket ->
                    clientSocket.send(listOf("header".toByteArray(), "body".toByteArray()))
                    assertEquals(listOf("header", "body"), serverSocket.receive()?.map { String(it) })
                    serverSocket.send(listOf("reply".toByteArray()))
                    assertEquals("reply", clientSocket.receive()?.single()?.let { String(it) })

                    // Nothing more was sent, so this receive blocks on a pool thread until cancel;
                    // get throws after 10 s if cancel does not release it.
                    val waiting = CompletableFuture.supplyAsync { clientSocket.receive() }
                    clientSocket.cancel()
                    assertNull(waiting.get(10, TimeUnit.SECONDS))
                }
            }
        }
    }
}
