// Stand-in for the host's listener list: the multicaster forwards each call to every listener.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(private val listenerClass: Class<T>) {
  val listeners: MutableList<T> = CopyOnWriteArrayList()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    when (method.name) {
      "equals" -> if (method.parameterCount == 1) proxy === args?.get(0) else null
      "hashCode" -> if (method.parameterCount == 0) System.identityHashCode(proxy) else null
      "toString" -> if (method.parameterCount == 0) "Multicaster(${listenerClass.name})" else null
      else -> {
        for (listener in listeners) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            // The first failing listener ends the loop here, so later listeners miss the call; the
            // IntelliJ multicaster calls every listener before it rethrows.
            throw e.targetException
          }
        }
        null
      }
    }
  } as T

  fun addListener(listener: T) { listeners.add(listener) }
  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
  fun removeListener(listener: T) { listeners.remove(listener) }
  fun hasListeners(): Boolean = listeners.isNotEmpty()

  companion object {
    @JvmStatic fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
