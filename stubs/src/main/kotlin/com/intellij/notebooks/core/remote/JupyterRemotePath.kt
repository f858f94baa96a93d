// Stand-in for the host's JupyterRemotePath: a path on a Jupyter server, "authority/a/b", where the authority names the server.
package com.intellij.notebooks.core.remote

class JupyterRemotePath private constructor(val fullPathParts: List<String>) : Comparable<JupyterRemotePath> {
  val authority: String get() = fullPathParts.first()
  val jupyterPath: String get() = fullPathParts.drop(1).joinToString("/")
  val fullPath: String get() = fullPathParts.joinToString("/")
  val isAuthority: Boolean get() = fullPathParts.size == 1
  val name: String get() = if (isAuthority) "" else fullPathParts.last()
  val nameOrAuthority: String get() = fullPathParts.last()
  val parent: JupyterRemotePath? get() = if (isAuthority) null else JupyterRemotePath(fullPathParts.dropLast(1))

  fun resolve(relativePath: String): JupyterRemotePath = JupyterRemotePath(fullPathParts + split(relativePath))

  fun isParentForOrEqual(other: JupyterRemotePath): Boolean =
    other.fullPathParts.size >= fullPathParts.size && other.fullPathParts.subList(0, fullPathParts.size) == fullPathParts

  override fun compareTo(other: JupyterRemotePath): Int {
    for (i in 0 until minOf(fullPathParts.size, other.fullPathParts.size)) {
      val c = fullPathParts[i].compareTo(other.fullPathParts[i])
      if (c != 0) return c
    }
    return fullPathParts.size.compareTo(other.fullPathParts.size)
  }

  override fun equals(other: Any?): Boolean = other is JupyterRemotePath && other.fullPathParts == fullPathParts
  override fun hashCode(): Int = fullPathParts.hashCode()
  override fun toString(): String = fullPath

  companion object {
    private fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun getAuthority(authority: String): JupyterRemotePath = JupyterRemotePath(listOf(authority))

    fun get(authority: String, vararg subPath: String): JupyterRemotePath =
      JupyterRemotePath(listOf(authority) + subPath.flatMap { split(it) })

    fun parse(authority: String, jupyterPath: String): JupyterRemotePath = get(authority, jupyterPath)

    /** Parses "authority/a/b"; null for a blank path. */
    fun parse(fullPath: String): JupyterRemotePath? {
      val parts = split(fullPath)
      return if (parts.isEmpty()) null else JupyterRemotePath(parts)
    }
  }
}
