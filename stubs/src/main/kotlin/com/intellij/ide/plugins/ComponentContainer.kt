// Stand-in for the host's service container: creates the services plugin.xml declares, and light
// (@Service) classes, once each, on first request.
package com.intellij.ide.plugins

import java.util.concurrent.ConcurrentHashMap

open class ComponentContainer(private val level: String) : com.intellij.openapi.components.ComponentManager,
  com.intellij.openapi.components.ComponentManagerEx {
  override suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T = getService(keyClass)

  private val instances = ConcurrentHashMap<Class<*>, Any>()
  @Volatile protected var disposed = false

  /** Arguments the container may hand to a service constructor (the project, a coroutine scope). */
  protected open fun constructorArguments(): List<Any> = listOf(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob()))

  fun <T : Any> getService(serviceClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    instances[serviceClass]?.let { return it as T }
    synchronized(this) {
      @Suppress("UNCHECKED_CAST")
      instances[serviceClass]?.let { return it as T }
      val implName = PluginRegistry.serviceImplementation(level, serviceClass.name)
      // Any class without a plugin.xml declaration is built directly, with or without @Service;
      // the host's getService returns null for an unregistered class that lacks it.
      val impl = if (implName != null) Class.forName(implName, true, serviceClass.classLoader) else serviceClass
      val instance = serviceClass.cast(PluginRegistry.instantiate(impl, constructorArguments()))
      instances[serviceClass] = instance
      return instance
    }
  }

  private val bus by lazy {
    com.intellij.util.messages.MessageBus { cls ->
      PluginRegistry.listenerDeclarations.filter { it.tag == "${level}Listeners" && it.attributes["topic"] == cls.name }
        .map { PluginRegistry.instantiate(Class.forName(it.attributes["class"], true, cls.classLoader), constructorArguments()) }
    }
  }
  @get:JvmName("messageBusProperty") val messageBus: com.intellij.util.messages.MessageBus get() = bus
  override fun getMessageBus(): com.intellij.util.messages.MessageBus = bus

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = instances[serviceClass] as T?

  /** Replaces a service, as the host's test framework does. */
  fun <T : Any> replaceService(serviceClass: Class<T>, instance: T) { instances[serviceClass] = instance }

  open fun dispose() {
    disposed = true
    instances.values.filterIsInstance<com.intellij.openapi.Disposable>().forEach { runCatching { it.dispose() } }
  }
}
