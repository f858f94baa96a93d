// Stand-in for the host's property graph: creates properties whose dependencies propagate changes.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = Property(initial)

  private class Property<T>(initial: T) : AtomicProperty<T>(initial), GraphProperty<T> {
    override fun dependsOn(parent: ObservableProperty<*>, update: () -> T) {
      parent.afterChange { set(update()) }
    }
  }
}
