// Stand-in for the host's graph property: a property of a PropertyGraph that can be recomputed from others.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> : ObservableMutableProperty<T> {
  /** When [parent] changes, this property takes the value [update] computes. */
  fun dependsOn(parent: ObservableProperty<*>, update: () -> T)
}
