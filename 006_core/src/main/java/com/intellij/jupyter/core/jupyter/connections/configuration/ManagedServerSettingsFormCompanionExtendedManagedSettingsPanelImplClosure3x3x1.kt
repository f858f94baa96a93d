/*
 * Exposes a string-map GraphProperty as a no-argument function that returns the property's current
 * value on every call.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.observable.properties.GraphProperty

internal class ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelImplClosure3x3x1(
  private val receiver: GraphProperty<Map<String, String>>,
) : () -> Map<String, String> {
  override fun invoke(): Map<String, String> = receiver.get()
}
