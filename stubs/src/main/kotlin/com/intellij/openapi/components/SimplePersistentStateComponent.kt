// Stand-in for the host's persistent component over a BaseState: the state it keeps and loads.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var currentState: T = initialState

  override fun getState(): T = currentState

  override fun loadState(state: T) {
    currentState = state
  }
}
