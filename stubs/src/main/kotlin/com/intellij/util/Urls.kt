// Stand-in for the host's URI helpers: the same URI with another path.
package com.intellij.util

import java.net.URI

fun URI.withPath(path: String?): URI = URI(scheme, userInfo, host, port, path, query, fragment)
