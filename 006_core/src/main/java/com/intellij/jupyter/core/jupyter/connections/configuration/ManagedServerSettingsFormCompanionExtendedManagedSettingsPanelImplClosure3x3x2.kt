/*
 * Adapts a string-map GraphProperty into a one-argument function; each call passes the given map
 * to the property's set.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.observable.properties.GraphProperty

internal class ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelImplClosure3x3x2(
  private val receiver: GraphProperty<Map<String, String>>,
) : (Map<String, String>) -> Unit {
  override fun invoke(value: Map<String, String>) {
    receiver.set(value)
  }
}
