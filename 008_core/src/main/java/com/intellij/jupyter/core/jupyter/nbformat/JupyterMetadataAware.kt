/*
 * Contract for reading, writing and listing keyed notebook metadata values.
 */
package com.intellij.jupyter.core.jupyter.nbformat

interface JupyterMetadataAware<T> {
  val keys: Set<String>
  fun setMetadata(key: String, value: T)
  fun getMetadata(key: String): T?
  fun removeMetadata(key: String)
}
