// Stand-in for the host's model-context server: the description a client is shown for a tool or its parameter.
package com.intellij.mcpserver.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpDescription(val description: String)
