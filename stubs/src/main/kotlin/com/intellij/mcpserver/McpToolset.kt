// Stand-in for the host's model-context server: a set of tools, each a suspend function marked @McpTool.
package com.intellij.mcpserver

interface McpToolset
