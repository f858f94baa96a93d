// Stand-in for the host's model-context server: marks a toolset function as a tool (named after the function unless given).
package com.intellij.mcpserver.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpTool(val name: String = "")
