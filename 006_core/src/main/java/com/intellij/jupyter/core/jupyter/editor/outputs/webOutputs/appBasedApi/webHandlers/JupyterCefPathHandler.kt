/*
 * Serves file bytes to the built-in web server for two kinds of request path. When the project
 * name segment is "jupyter", bytes come first from JupyterCefHttpHandler's bundled libraries, then
 * from a file resolved by the websocket listener named in the referer. When it matches the open
 * project's name, bytes are read from a file under one of the project's base directories. Both
 * branches pass the bytes to the private sender, and process returns false when no file is found.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl
import com.intellij.util.getQueryParameters

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.QueryStringDecoder

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.UUID

import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.builtInWebServer.WebServerPathHandler

internal class JupyterCefPathHandler : WebServerPathHandler() {
    private val sourceHandler = JupyterCefHttpHandler()
    private val appName = "jupyter"

    // Resolves the file through the websocket listener whose uuid is carried in the referer's "url" parameter.
    private fun getLocalFileBytes(request: FullHttpRequest, filePath: String): ByteArray? {
        val refererUri = request.headers().get(HttpHeaderNames.REFERER) ?: return null
        val wsUrlStr = getQueryParameters(URI(refererUri))["url"] ?: return null
        val wsUrl = URI(wsUrlStr)
        // Only the plain "ws" scheme is accepted; any other scheme yields null.
        if (wsUrl.scheme != "ws") return null
        val uuidStr = getQueryParameters(wsUrl)["uuid"] ?: return null
        // A malformed uuid is logged as a warning and yields null instead of propagating the
        // exception.
        val uuid = try {
            UUID.fromString(uuidStr)
        } catch (e: IllegalArgumentException) {
            Logger.getInstance(JupyterCefPathHandler::class.java)
                .warn("Unable to decode UUID: $uuidStr", e)
            return null
        }
        val listener = JupyterCefWebSocketHandler.getListener(uuid) ?: return null
        val path = listener.resolveFilePath(filePath) ?: return null
        // Missing paths and directories give null, so process falls through to returning false.
        if (Files.exists(path) && Files.isRegularFile(path)) {
            return Files.readAllBytes(path)
        }
        return null
    }

    override fun process(
        path: String,
        project: Project?,
        request: FullHttpRequest,
        context: ChannelHandlerContext,
        projectName: String,
        decodedRawPath: String,
        isCustomHost: Boolean
    ): Boolean {
        if (projectName == appName) {
            // Bundled libraries take precedence over listener-resolved files; if both give null,
            // the request is not handled.
            val bs = sourceHandler.processInternalLibs(path) ?: getLocalFileBytes(request, path) ?: return false
            val channel = context.channel()
            return sender.send(bs, path, request, channel)
        } else if (projectName == project?.name) {
            // Only base directories that are VirtualDirectoryImpl instances are searched.
            val basePaths = BaseProjectDirectories.getBaseDirectories(project).filter { it is VirtualDirectoryImpl }

            for (basePath in basePaths) {
                val canonicalPath = basePath.canonicalPath ?: continue
                val baseDir = File(canonicalPath).toPath().toAbsolutePath().normalize()
                val resolvedPath = baseDir.resolve(path).normalize()
                // With base /p and path "../etc/x", resolution normalizes to /etc/x, which does
                // not start with /p, so that base is skipped.
                if (!resolvedPath.startsWith(baseDir)) continue
                val fileProject = resolvedPath.toFile()
                // The first base directory holding an existing file wins; later bases are not
                // checked.
                if (!fileProject.exists()) continue

                val bs = fileProject.readBytes()
                val channel = context.channel()
                return sender.send(bs, path, request, channel)
            }
        }
        return false
    }

    /**
     * Its process always returns false; the object is used only to reach the inherited sendData.
     */
    private val sender = object : HttpRequestHandler() {
        override fun process(
            urlDecoder: QueryStringDecoder,
            request: FullHttpRequest,
            context: ChannelHandlerContext): Boolean {
            return false
        }

        fun send(bytes: ByteArray, name: String, request: FullHttpRequest, channel: Channel): Boolean {
            // Passes an empty header set, so no extra response headers are added here.
            val headers = EmptyHttpHeaders.INSTANCE
            return sendData(bytes, name, request, channel, headers)
        }
    }
}
