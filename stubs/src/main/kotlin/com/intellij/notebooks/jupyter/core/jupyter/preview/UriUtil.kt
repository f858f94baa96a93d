// Stand-in for the host's notebook preview URI helpers.
package com.intellij.notebooks.jupyter.core.jupyter.preview

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** [uri] with the query parameter [name]=[value] appended (the value URL-encoded). */
fun addQuery(uri: URI, name: String, value: String): URI {
  val param = "$name=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
  val query = uri.rawQuery?.let { "$it&$param" } ?: param
  return URI(uri.scheme + ":" + (uri.rawAuthority?.let { "//$it" } ?: "") + (uri.rawPath ?: "") + "?" + query +
             (uri.rawFragment?.let { "#$it" } ?: ""))
}
