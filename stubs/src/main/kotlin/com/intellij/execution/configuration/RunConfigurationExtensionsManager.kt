// Stand-in for the host's manager of the run configuration extensions of one extension point.
package com.intellij.execution.configuration

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import org.jdom.Element

/**
 * Extensions get parentNode whole; the host gives each its own child element.
 */
open class RunConfigurationExtensionsManager<U : RunConfiguration, T : RunConfigurationExtensionBase<U>>(
  protected val extensionPoint: ExtensionPointName<T>,
) {
  fun readExternal(configuration: U, parentNode: Element) {
    extensionPoint.extensionList.forEach { if (it.isApplicableFor(configuration)) it.readExternal(configuration, parentNode) }
  }

  fun writeExternal(configuration: U, parentNode: Element) {
    extensionPoint.extensionList.forEach { if (it.isApplicableFor(configuration)) it.writeExternal(configuration, parentNode) }
  }
}
