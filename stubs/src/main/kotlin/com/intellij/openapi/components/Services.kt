// Stand-in for the host's service lookup functions.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)
  ?: runCatching { ApplicationManager.getApplication().getService(T::class.java) }.getOrNull()
suspend inline fun <reified T : Any> serviceAsync(): T = service()
suspend inline fun <reified T : Any> com.intellij.openapi.project.Project.serviceAsync(): T = getService(T::class.java)
inline fun <reified T : Any> com.intellij.openapi.project.Project.service(): T = getService(T::class.java)
/**
 * Creates the service when it is missing, unlike the host's serviceIfCreated, which gives null
 * until the service exists.
 */
inline fun <reified T : Any> com.intellij.openapi.project.Project.serviceIfCreated(): T? = getService(T::class.java)
inline fun <reified T : Any> com.intellij.openapi.application.Application.service(): T = getService(T::class.java)
