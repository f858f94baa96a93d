// Stand-in for the host's opt-in marker of its internal API.
package com.intellij.openapi.util

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class IntellijInternalApi
