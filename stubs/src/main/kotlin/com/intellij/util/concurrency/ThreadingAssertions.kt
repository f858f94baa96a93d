// Stand-in for the host's threading checks: the stand-in host runs writes on any thread, so they pass.
package com.intellij.util.concurrency

/**
 * Every check passes here; the host's checks fail when called on the wrong thread.
 */
object ThreadingAssertions {
  @JvmStatic fun assertWriteAccess() {}
  @JvmStatic fun assertReadAccess() {}
  @JvmStatic fun assertWriteIntentReadAccess() {}
  @JvmStatic fun assertEventDispatchThread() {}
  @JvmStatic fun assertBackgroundThread() {}
}
