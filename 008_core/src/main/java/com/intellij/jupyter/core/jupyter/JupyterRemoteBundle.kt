/*
 * Looks up localized UI messages by key in the messages.JupyterRemoteBundle resource bundle and
 * fills in the given parameters. DynamicBundle resolves the bundle through this object's class.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE: String = "messages.JupyterRemoteBundle"

object JupyterRemoteBundle {
  private val INSTANCE: DynamicBundle = DynamicBundle(JupyterRemoteBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}
