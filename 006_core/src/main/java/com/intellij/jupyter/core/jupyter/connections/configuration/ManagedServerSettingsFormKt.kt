/*
 * Builds Sdk list renderers and UI-side copies of stored settings properties for a settings Panel.
 * The renderer unwraps each SdkHolder and passes its Sdk to a delegate found through the provider
 * extension point. Each property helper seeds a new graph property from storage, refreshes it when
 * storage changes, reports modified while the two differ and writes the UI value back on apply.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.jupyter.core.jupyter.connections.MinimalPythonSdkUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.Panel
import javax.swing.ListCellRenderer

internal fun makePySdkListCellRenderer(module: Module): ListCellRenderer<in SdkHolder?>? {
  val sdkUtil = MinimalPythonSdkUtil.getInstance()
  // The module's Sdk wins; the project's is looked up only when the module lookup returns null.
  val defaultSdk = sdkUtil.pythonSdkOf(module) ?: sdkUtil.pythonSdkOf(module.project)
  // When no provider supplies a renderer, the whole function returns null.
  val delegate = PySdkListCellRendererProvider.getRenderer(defaultSdk) ?: return null
  return ListCellRenderer<SdkHolder?> { list, value, index, isSelected, cellHasFocus ->
    if (value != null) {
      delegate.getListCellRendererComponent(list, value.sdk, index, isSelected, cellHasFocus)
    } else {
      // A null holder is rendered as an empty label.
      JBLabel()
    }
  }
}

/**
 * Creates a GraphProperty instance in the specified PropertyGraph and binds it to changes in the provided storageProperty within the given Panel.
 * Ensures that changes in the storageProperty are reflected in the created GraphProperty.
 */
internal fun <T : Any?> Panel.makeUiPropertyFromStorageProperty(graph: PropertyGraph, storageProperty: GraphProperty<T>): GraphProperty<T> {
  val uiProperty = graph.property(storageProperty.get())
  uiProperty.dependsOn(storageProperty) { storageProperty.get() }
  onIsModified { storageProperty.get() != uiProperty.get() }
  onApply { storageProperty.set(uiProperty.get()) }
  return uiProperty
}

private fun <S : Any?, U : Any> Panel.makeUiPropertyFromStorageProperty(
  graph: PropertyGraph,
  storageProperty: GraphProperty<S>,
  storageToUi: (S) -> U,
  uiToStorage: (U) -> S,
): GraphProperty<U> {
  val uiProperty = graph.property(storageToUi(storageProperty.get()))
  // This variant applies storageToUi when seeding, refreshing and comparing, and uses uiToStorage
  // only when applying.
  uiProperty.dependsOn(storageProperty) { storageToUi(storageProperty.get()) }
  onIsModified { storageToUi(storageProperty.get()) != uiProperty.get() }
  onApply { storageProperty.set(uiToStorage(uiProperty.get())) }
  return uiProperty
}
