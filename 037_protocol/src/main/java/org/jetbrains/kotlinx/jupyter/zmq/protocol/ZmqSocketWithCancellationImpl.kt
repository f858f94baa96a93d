package org.jetbrains.kotlinx.jupyter.zmq.protocol

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.Pipe
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.zeromq.ZContext
import org.zeromq.ZMQ

/**
 * A ZMQ socket whose blocking [receive] can be cancelled. ZMQ sockets must not be shared between
 * threads, so one router thread owns [socket]: it sends what [send] queues and queues what arrives
 * for [receive]. [cancel] ends that thread, which closes the socket and releases every [receive].
 * The socket is handed in already bound or connected.
 */
class ZmqSocketWithCancellationImpl(
    private val context: ZContext,
    private val socket: ZMQ.Socket,
    val name: String,
) : Closeable {
    private val outgoing = ConcurrentLinkedQueue<List<ByteArray>>()
    private val incoming = LinkedBlockingQueue<List<ByteArray>>()

    // A byte in this pipe wakes the router thread from its poll: a message to send or a cancel.
    private val wakeup: Pipe = Pipe.open().apply { source().configureBlocking(false) }

    @Volatile
    private var cancelled = false

    private val routerThread = ZmqSocketWithCancellationImplRouterThreadClosure(this).let { loop ->
        thread(name = "ZMQ socket $name", isDaemon = true) { loop.invoke() }
    }

    /** Queues a multipart message; the router thread sends it. */
    fun send(frames: List<ByteArray>) {
        check(!cancelled) { "ZMQ socket $name is cancelled" }
        outgoing.add(frames)
        wake()
    }

    /** Waits for the next multipart message; null once the socket is cancelled. */
    fun receive(): List<ByteArray>? {
        val frames = incoming.take()
        // This is an identity check. CANCELLED is put back so that every other blocked or later
        // receive also gets null.
        if (frames === CANCELLED) {
            incoming.put(CANCELLED)
            return null
        }
        return frames
    }

    fun cancel() {
        cancelled = true
        wake()
    }

    /** Cancels and waits until the router thread has closed the socket. */
    override fun close() {
        cancel()
        // The router thread closing itself would otherwise wait for its own end.
        if (Thread.currentThread() != routerThread) routerThread.join()
    }

    private fun wake() {
        try {
            wakeup.sink().write(ByteBuffer.wrap(WAKE))
        } catch (_: ClosedChannelException) {
            // The router thread has ended; there is nobody to wake.
        }
    }

    internal fun messageRouterLoop() {
        val poller = context.createPoller(2)
        try {
            val socketIndex = poller.register(socket, ZMQ.Poller.POLLIN)
            val wakeupIndex = poller.register(wakeup.source(), ZMQ.Poller.POLLIN)
            // poll(-1) waits with no timeout. Only the wakeup pipe or an arriving message ends it.
            while (!cancelled && poller.poll(-1) >= 0) {
                // The source is non-blocking, so this drains up to 64 pending wake bytes without
                // waiting.
                if (poller.pollin(wakeupIndex)) wakeup.source().read(ByteBuffer.allocate(64))
                // Queued messages go out before incoming ones are read. A cancel stops the sending
                // midway.
                while (!cancelled) sendFrames(outgoing.poll() ?: break)
                if (poller.pollin(socketIndex)) receiveAvailable()
            }
        } finally {
            // The pipe is closed before CANCELLED is queued, so any wake() from then on gets
            // ClosedChannelException instead of writing.
            poller.close()
            context.destroySocket(socket)
            wakeup.sink().close()
            wakeup.source().close()
            incoming.put(CANCELLED)
        }
    }

    private fun sendFrames(frames: List<ByteArray>) {
        // Every frame but the last carries SNDMORE, so the list goes out as one multipart message.
        // An empty list sends nothing.
        frames.forEachIndexed { i, frame -> socket.send(frame, if (i < frames.lastIndex) ZMQ.SNDMORE else 0) }
    }

    private fun receiveAvailable() {
        while (true) {
            // DONTWAIT gives null once nothing is waiting, and that ends the drain.
            val frames = mutableListOf(socket.recv(ZMQ.DONTWAIT) ?: return)
            while (socket.hasReceiveMore()) frames.add(socket.recv(0))
            incoming.put(frames)
        }
    }

    private companion object {
        val WAKE = byteArrayOf(1)
        /**
         * This is compared by identity. A received message always holds at least one frame.
         */
        val CANCELLED = emptyList<ByteArray>()
    }
}
