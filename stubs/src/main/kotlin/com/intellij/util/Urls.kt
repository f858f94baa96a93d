// Stand-in for the host's URI helpers: the same URI with another path.
package com.intellij.util

import java.net.URI

fun URI.withPath(path: String?): URI = URI(scheme, userInfo, host, port, path, query, fragment)

/** The query's parameters, decoded; a parameter given twice keeps its last value. */
val URI.queryParameters: Map<String, String>
  get() = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val name = it.substringBefore('=')
    java.net.URLDecoder.decode(name, Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
  }

@JvmName("queryParametersOf")
fun getQueryParameters(uri: URI): Map<String, String> = uri.queryParameters
