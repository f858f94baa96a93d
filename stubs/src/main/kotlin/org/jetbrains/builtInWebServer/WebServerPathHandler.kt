// Stand-in for the host's WebServerPathHandler: a handler of the built-in web server's project paths, registered as an extension.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest

abstract class WebServerPathHandler {
  /** Answers [request] for [path] under [projectName]; false lets the next handler try. */
  abstract fun process(path: String, project: Project?, request: FullHttpRequest, context: ChannelHandlerContext,
                       projectName: String, decodedRawPath: String, isCustomHost: Boolean): Boolean
}
