// Stand-in for the host's use-and-dispose helper of disposables.
package com.intellij.openapi

import com.intellij.openapi.util.Disposer

/** Runs [block] with the disposable and disposes it afterwards, also on failure. */
inline fun <T : Disposable, R> T.use(block: (T) -> R): R =
  try {
    block(this)
  }
  finally {
    Disposer.dispose(this)
  }
