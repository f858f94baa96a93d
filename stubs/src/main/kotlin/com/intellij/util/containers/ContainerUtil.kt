// Stand-in for the host's collection helpers, called members only.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap

object ContainerUtil {
  /** A concurrent map; the host's soft references are not needed for the stand-in. */
  @JvmStatic fun <K : Any, V : Any> createSoftValueMap(): MutableMap<K, V> = ConcurrentHashMap()
}
