/*
 * Looks up localized plugin texts in the messages.JupyterBundle resource bundle, either at once or
 * through a supplier that resolves the text later.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

object JupyterBundle {
  @NonNls
  private const val BUNDLE_NAME = "messages.JupyterBundle"

  private val BUNDLE: DynamicBundle = DynamicBundle(JupyterBundle::class.java, BUNDLE_NAME)

  /**
   * message resolves the key immediately, and params fill the placeholders of the stored pattern.
   */
  @Suppress("SpreadOperator")
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): @Nls String {
    return BUNDLE.getMessage(key, *params)
  }

  /**
   * messagePointer defers the lookup until the returned supplier's get() is called.
   */
  @Suppress("SpreadOperator")
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): Supplier<String> =
    BUNDLE.getLazyMessage(key, *params)
}
