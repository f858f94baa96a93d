// Stand-in for the host's holder of the component that supplies a cell's data context.
package com.intellij.notebooks.visualization.ui

import javax.swing.JComponent

interface DataProviderComponent {
  fun retrieveDataProvider(): JComponent
}
