package org.jetbrains.kotlinx.jupyter.zmq.protocol

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ZmqSocketWithCancellationImpl.messageRouterLoop, run by the router thread
// Kotlin sees the JVM function interface and the Java reference base as two Function types
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ZmqSocketWithCancellationImplRouterThreadClosure(
    receiver: ZmqSocketWithCancellationImpl
) : FunctionReferenceImpl(0, receiver, ZmqSocketWithCancellationImpl::class.java, "messageRouterLoop", "messageRouterLoop()V", 0), Function0<Unit> {
    /**
     * Casts the bound receiver back to the socket type, so any other receiver throws
     * ClassCastException before the router loop starts.
     */
    override fun invoke() {
        (this.receiver as ZmqSocketWithCancellationImpl).messageRouterLoop()
    }
}
