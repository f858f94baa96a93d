// Stand-in for the host's notebook preview URI helper: the URI with one more path segment.
package com.intellij.notebooks.jupyter.core.jupyter.preview

import java.net.URI

fun URI.addPathSegment(segment: String): URI {
  val base = path.orEmpty().removeSuffix("/")
  return URI(scheme, userInfo, host, port, "$base/${segment.removePrefix("/")}", query, fragment)
}
