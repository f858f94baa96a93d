// Stand-in for the host's nested scrolling support of notebook editors: the component classes that scroll on their own.
package com.intellij.notebooks.visualization.ui

import kotlin.reflect.KClass

object NestedScrollingSupportImpl {
  private val asyncComponents = mutableSetOf<KClass<*>>()

  fun registerAsyncComponent(cls: KClass<*>) {
    asyncComponents.add(cls)
  }
}
