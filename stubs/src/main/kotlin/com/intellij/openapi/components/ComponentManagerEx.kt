// Stand-in for the host's container of services (application, project) that can give a service without blocking.
package com.intellij.openapi.components

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T
}
