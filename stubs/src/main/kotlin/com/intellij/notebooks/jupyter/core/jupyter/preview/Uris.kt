// Stand-in for the host's notebook preview URI helper: the URI with one more path segment.
package com.intellij.notebooks.jupyter.core.jupyter.preview

import java.net.URI
import org.apache.http.client.utils.URIBuilder

fun URI.addPathSegment(segment: String): URI {
  val base = path.orEmpty().removeSuffix("/")
  return URI(scheme, userInfo, host, port, "$base/${segment.removePrefix("/")}", query, fragment)
}

fun URI.dropLastPathSegment(): URI {
  val segments = pathSegments
  val path = if (segments.isEmpty()) path else "/" + segments.dropLast(1).joinToString("/")
  return URI(scheme, userInfo, host, port, path, query, fragment)
}

val URI.pathSegments: List<String> get() = path.orEmpty().split('/').filter { it.isNotEmpty() }

@JvmName("addPathSegmentToUri")
fun addPathSegment(base: URI, segment: String): URI = base.addPathSegment(segment)

fun addPathSegment(base: String, segment: String): String = base.removeSuffix("/") + "/" + segment.removePrefix("/")

fun addPathSegment(builder: URIBuilder, segment: String): URIBuilder =
  builder.setPathSegments(builder.pathSegments + segment.split('/').filter { it.isNotEmpty() })

/** The base URL of the IDE's built-in server for [scheme]; its port is taken from the system property "builtin.server.port" when set. */
fun getJupyterBaseUrl(scheme: String): URIBuilder {
  val builder = URIBuilder().setScheme(scheme).setHost("localhost")
  Integer.getInteger("builtin.server.port")?.let { builder.setPort(it) }
  return builder
}
