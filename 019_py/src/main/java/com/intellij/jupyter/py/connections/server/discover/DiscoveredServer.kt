package com.intellij.jupyter.py.connections.server.discover

import java.net.URI
import java.nio.file.Path

/**
 * Just container for passing server coordinates:
 * url & path it's running from
 */
data class DiscoveredServer(
  val uri: URI,
  val path: Path,
  val token: String?
)
