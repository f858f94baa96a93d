// Stand-in for the host's modality states: the stand-in host shows no modal dialogs, so all are one.
package com.intellij.openapi.application

open class ModalityState private constructor() {
  companion object {
    @JvmField val NON_MODAL = ModalityState()
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun any(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
    @JvmStatic fun stateForComponent(component: java.awt.Component?): ModalityState = NON_MODAL
  }
}
