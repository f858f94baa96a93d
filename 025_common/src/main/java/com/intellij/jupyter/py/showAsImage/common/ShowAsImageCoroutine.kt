/*
 * An application-level service that holds a CoroutineScope supplied by the platform. Utils.scope
 * looks up the service on each access and returns its scope.
 */
package com.intellij.jupyter.py.showAsImage.common

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

import kotlinx.coroutines.CoroutineScope

@Service
class ShowAsImageCoroutine(val coroutineScope: CoroutineScope) {
  object Utils {
    val scope: CoroutineScope
      get() {
        return ApplicationManager.getApplication().service<ShowAsImageCoroutine>().coroutineScope
      }
  }
}
