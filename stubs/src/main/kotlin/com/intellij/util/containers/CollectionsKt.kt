// Stand-in for the host's Kotlin collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) { if (element != null) add(element) }

/** A copy of the map with [k] mapped to [v]. */
fun <K, V> Map<K, V>.with(k: K, v: V): Map<K, V> = this + (k to v)
