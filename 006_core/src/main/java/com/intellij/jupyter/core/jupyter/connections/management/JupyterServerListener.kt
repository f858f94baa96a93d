/*
 * Both callbacks default to no-ops, so implementers override only the events they need.
 */
package com.intellij.jupyter.core.jupyter.connections.management

interface JupyterServerListener {
  fun discovered(connections: Set<DiscoveredServer>) {}
  fun shutdown(connections: Set<DiscoveredServer>) {}
}
