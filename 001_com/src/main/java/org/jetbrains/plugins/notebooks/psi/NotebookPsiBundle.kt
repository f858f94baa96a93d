/*
 * Looks up localized messages from the messages.NotebookPsiBundle resource bundle through
 * DynamicBundle.
 */
package org.jetbrains.plugins.notebooks.psi

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier
import kotlin.jvm.JvmStatic

@Suppress("NonExtendableApiUsage")
object NotebookPsiBundle {

  private const val BUNDLE_NAME = "messages.NotebookPsiBundle"

  private val BUNDLE = DynamicBundle(NotebookPsiBundle::class.java, BUNDLE_NAME)

  @JvmStatic
  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE_NAME) key: String,
    vararg params: Any,
  ): String = BUNDLE.getMessage(key, *params)

  /**
   * Returns a Supplier that resolves and formats the text each time it is called, rather than
   * immediately as message does.
   */
  fun messagePointer(
    @PropertyKey(resourceBundle = BUNDLE_NAME) key: String,
    vararg params: Any,
  ): Supplier<@Nls String> = BUNDLE.getLazyMessage(key, *params)
}
