// Stand-in for the host's message bus: subscribers per topic; a publisher calls each of them in turn.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** [declaredListeners] gives the listeners plugin.xml declares for a topic's listener class. */
open class MessageBus(private val declaredListeners: (Class<*>) -> List<Any> = { emptyList() }) : Disposable {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()
  private val declared = ConcurrentHashMap<Class<*>, List<Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }
  // The scope is ignored in this stub, so the connection lasts until it is disconnected, unlike
  // the platform, which disconnects it when the scope ends.
  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection = MessageBusConnection(this)

  internal fun add(topic: Topic<*>, handler: Any) { subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler) }
  internal fun remove(handler: Any) { subscribers.values.forEach { it.remove(handler) } }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val cls = topic.listenerClass
    val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { self, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) { "hashCode" -> System.identityHashCode(self); "equals" -> self === args?.get(0); else -> topic.toString() }
      }
      val handlers = declared.getOrPut(cls) { declaredListeners(cls) } + subscribers[topic].orEmpty()
      for (handler in handlers) {
        try { method.invoke(handler, *(args ?: emptyArray())) }
        catch (e: InvocationTargetException) { throw e.targetException }
      }
      null
    }
    return cls.cast(proxy)
  }

  var isDisposed: Boolean = false
    private set
  override fun dispose() { subscribers.clear(); isDisposed = true }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = CopyOnWriteArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { handlers.add(handler); bus.add(topic, handler) }
  fun disconnect() { handlers.forEach(bus::remove); handlers.clear() }
  override fun dispose() = disconnect()
}
