// Stand-in for the host's collection factories; the stand-in keeps values strongly where the host keeps them softly.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <K, V> createConcurrentSoftValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap<K & Any, V & Any>()
  @JvmStatic fun <T : Any> createConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}
