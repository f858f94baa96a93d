// Stand-in for the host's collection helpers, called members only.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap

object ContainerUtil {
  /** A concurrent map; the host's soft references are not needed for the stand-in. */
  @JvmStatic fun <K : Any, V : Any> createSoftValueMap(): MutableMap<K, V> = ConcurrentHashMap()
  /** A concurrent map; the host's weak keys are not needed for the stand-in. */
  @JvmStatic fun <K : Any, V : Any> createConcurrentWeakMap(): java.util.concurrent.ConcurrentMap<K, V> = ConcurrentHashMap()
  /** A concurrent map; the host's soft values are not needed for the stand-in. */
  @JvmStatic fun <K, V> createConcurrentSoftValueMap(): java.util.concurrent.ConcurrentMap<K, V> = ConcurrentHashMap<K & Any, V & Any>()
  @JvmStatic fun <T> createLockFreeCopyOnWriteList(): MutableList<T> = java.util.concurrent.CopyOnWriteArrayList()
  @JvmStatic fun <T> createConcurrentList(): MutableList<T> = java.util.concurrent.CopyOnWriteArrayList()
  @JvmStatic fun <T> createConcurrentList(elements: Collection<T>): MutableList<T> = java.util.concurrent.CopyOnWriteArrayList(elements)
}
