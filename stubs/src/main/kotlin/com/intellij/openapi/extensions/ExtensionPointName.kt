// Stand-in for the host's extension points: the extensions that plugin.xml declares under a point's name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginRegistry

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = PluginRegistry.extensions(name) as List<T>
  val extensions: List<T> get() = extensionList
  val extensionsIfPointIsRegistered: List<T> get() = extensionList
  fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()
  fun lazySequence(): Sequence<T> = extensionList.asSequence()
  val iterable: Iterable<T> get() = extensionList
  /**
   * These Safe methods let an extension's exception propagate, while the host's log it and carry
   * on.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)
  fun forEachExtensionSafe(consumer: (T) -> Unit) = extensionList.forEach(consumer)
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? = extensionList.firstNotNullOfOrNull(processor)
  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.filterIsInstance(cls).firstOrNull()
  fun <V : T> findExtensionOrFail(cls: Class<V>): V = findExtension(cls) ?: error("No extension $cls in $name")

  companion object {
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
