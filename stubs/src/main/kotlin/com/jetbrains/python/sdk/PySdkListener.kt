// Stand-in for the host Python plug-in's listener of a module's Python SDK changing.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.messages.Topic

interface PySdkListener {
  fun moduleSdkUpdated(module: Module, prevSdk: Sdk?, newSdk: Sdk?) {}

  companion object {
    @JvmField val TOPIC: Topic<PySdkListener> = Topic(PySdkListener::class.java)
  }
}
