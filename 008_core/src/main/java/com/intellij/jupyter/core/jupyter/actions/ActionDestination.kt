/*
 * Two directions, up and down, that an action can target.
 */
package com.intellij.jupyter.core.jupyter.actions

enum class ActionDestination {
  UP,
  DOWN
}
