package com.intellij.jupyter.core.jupyter.connections.http

import java.net.URI

/**
 * The next link of a remembered permanent redirect chain, or null where the chain ends.
 */
internal class RedirectAwareHttpSessionExecuteAsyncLoopActualUriClosure(
  private val permanentRedirects: Map<URI, URI>,
) : (URI) -> URI? {
  /**
   * Gives one step per call; a URI never redirected yields null.
   */
  override fun invoke(uri: URI): URI? = permanentRedirects[uri]
}
