/*
 * Holds a module reference and three settings properties, an Sdk, an argv string and an
 * environment map, all created in one PropertyGraph so they can be linked.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.projectRoots.Sdk
import java.lang.ref.WeakReference

class ManagedServerSettingsFormExtendedFieldsClosure internal constructor() {
  /**
   * Starts empty; being weak, it does not keep the module alive.
   */
  var moduleRef: WeakReference<Module> = WeakReference(null)

  val graph = PropertyGraph()

  val sdk: GraphProperty<Sdk?> = graph.property<Sdk?>(null)

  val argv: GraphProperty<String> = graph.property("")

  val environmentVariables: GraphProperty<Map<String, String>> = graph.property<Map<String, String>>(emptyMap())
}
