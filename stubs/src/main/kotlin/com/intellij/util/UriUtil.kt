// Stand-in for the host's URI helpers.
package com.intellij.util

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** The query parameters of the URI, decoded; for a repeated name the last value wins. */
fun URI.getQueryParameters(): Map<String, String> =
  rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate { param ->
    URLDecoder.decode(param.substringBefore('='), StandardCharsets.UTF_8) to URLDecoder.decode(param.substringAfter('=', ""), StandardCharsets.UTF_8)
  } ?: emptyMap()
