/*
 * Starts ipykernel as a child process on a connection file written from random ports and a random
 * key. It then connects a client session that puts each received message on a queue. kernel_info
 * requests are repeated until a status message is seen, and then an execute request's stream
 * output is checked. The session is closed and the process destroyed in finally, whatever the
 * outcome.
 */
package com.intellij.jupyter.execution.process

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecuteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelInfoMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.jetbrains.kotlinx.jupyter.protocol.startup.AbstractKernelJupyterParamsSerializer
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelJupyterParams
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.createRandomZmqKernelPorts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 12: a kernel in a separate process (the machine's ipykernel), spoken to over ZMQ. */
class KernelZmqClientSessionTest {
  private object Serializer : AbstractKernelJupyterParamsSerializer() {
    /**
     * Throws if the map holds no ZMQ ports; here the serializer is only used to encode.
     */
    override fun deserializePorts(map: JsonObject) = ZmqKernelPorts.tryDeserialize(map)!!
  }

  @Test
  fun `executes code on an ipykernel and gets its output`() {
    val params = KernelJupyterParams("hmac-sha256", UUID.randomUUID().toString(), "127.0.0.1", createRandomZmqKernelPorts())
    val dir = Files.createTempDirectory("kernel")
    val connection = dir.resolve("connection.json")
    // The serializer writes the address under "host", while Jupyter connection files name it "ip".
    Files.writeString(connection, Json.encodeToString(Serializer, params).replace("\"host\"", "\"ip\""))
    val python = System.getProperty("python.interpreter", "/usr/bin/python3")
    val process = ProcessBuilder(python, "-m", "ipykernel_launcher", "-f", connection.toString())
      .redirectErrorStream(true).redirectOutput(dir.resolve("kernel.log").toFile()).start()
    val received = LinkedBlockingQueue<JupyterMessage>()
    val session = KernelZmqClientSession(JupyterNotebookSessionId("s1"), params, { received.put(it) }, true)
    // Takes messages one at a time, waiting at most 30 seconds for each. It returns every message
    // seen up to and including the first of the given type, and on a timeout it fails with the
    // kernel log.
    fun await(type: JupyterMessageType, seen: MutableList<JupyterMessage> = mutableListOf()): MutableList<JupyterMessage> {
      while (true) {
        val message = received.poll(30, TimeUnit.SECONDS) ?: error("no $type from the kernel: ${Files.readString(dir.resolve("kernel.log"))}")
        seen += message
        if (message.header.messageType == type) return seen
      }
    }
    try {
      // iopub drops what is published before its subscription is joined: ask until its status comes
      for (attempt in 1..20) {
        session.send(JupyterKernelInfoMessageBuilder("s1").build())
        val seen = await(JupyterMessageType.KERNEL_INFO_REPLY)
        // The pause lets status messages that follow the reply arrive, and the drain then stops at
        // the first empty poll. After twenty tries the loop ends without failing.
        Thread.sleep(200)
        seen += generateSequence { received.poll() }
        if (seen.any { it.header.messageType == JupyterMessageType.STATUS }) break
      }
      session.send(JupyterExecuteRequestMessageBuilder("print(6*7)", "s1", silent = false).build())
      // Messages left over from the probes are skipped until the first stream message, which is
      // the last of those returned.
      val stream = await(JupyterMessageType.STREAM).last()
      // print(6*7) writes 42 and a newline to stdout.
      assertEquals("42\n", stream.messageContent["text"].asText())
    }
    finally {
      session.close()
      process.destroy()
    }
  }
}
