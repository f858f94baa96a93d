// Stand-in for the host's Kotlin collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) { if (element != null) add(element) }
