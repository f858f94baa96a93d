// Stand-in for the host's remote path helpers: a remote path made usable as a relative local path.
package com.intellij.notebooks.core.remote

object RemotePath {
  /** Replaces the characters local file systems reject (such as ':' of "host:port") with '_'. */
  @JvmStatic
  fun escapeLocalPathForRemoteUsage(path: String): String = path.replace(Regex("[:*?\"<>|\\\\]"), "_")
}
