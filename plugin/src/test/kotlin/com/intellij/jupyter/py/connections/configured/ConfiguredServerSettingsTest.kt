/*
 * Tests for configured Jupyter servers. A server's URL and token are saved through the settings
 * manager and read back from the stored state, with the token kept outside the stored config text.
 * A module is bound to a server and then unbound. A local HTTP server loops on its own permanent
 * redirect. Scheme-less URLs are rejected by the validator and the sanitizer. Each test builds its
 * own inputs, and the redirect test owns a server that it stops in its finally block.
 */
package com.intellij.jupyter.py.connections.configured

import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.http.DefaultHttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.http.RedirectAwareHttpSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerConfigState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerSecretState
import com.intellij.jupyter.core.jupyter.utils.JupyterUrlUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

/**
 * Job 5: a configured server's settings (URL and token) are stored and read back, and a module's binding to one removed;
 * a URL that is no URL is rejected; a URL that permanently redirects to itself fails its request once the redirects run out.
 */
class ConfiguredServerSettingsTest {
  @Test
  fun `a server saved by URL and token is read back from the stored settings, the token kept apart`() {
    ApplicationManager.getApplication()
    val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:8899/lab", "lab", JupyterTokenAuthParams("s3cret"))
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)

    val state = JupyterServerConfigState.getInstance()
    // The stored config text for this id must not contain the token, so the secret is held only by
    // the secret state.
    assertFalse(state.remoteConfigs.getValue(config.id).contains("s3cret"))
    // as the settings manager loads them at start: the stored configs, each with its secret
    val readBack = state.getAllConfigured().map { JupyterServerSecretState.getUpdateConfiguredSettings(it) }.single { it.id == config.id }
    assertEquals(URI("http://127.0.0.1:8899/lab"), readBack.uri)
    assertEquals("s3cret", readBack.token)
    // Equality of the whole config shows that the round trip lost no field, not just the URI and
    // token checked above.
    assertEquals(config, readBack)
  }

  @Test
  fun `a module whose server binding is removed falls back to the default server`() {
    ApplicationManager.getApplication()
    val project = ProjectImpl(Files.createTempDirectory("module"))
    val manager = JupyterConnectionSettingsManager.getInstance()
    val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:8897", "bound", JupyterTokenAuthParams(""))
    manager.addOrUpdateConfig(config)
    manager.setConfigForModule(project, "/m/m.iml", config)
    // Removing a module's binding returns the config that was bound, here the one just set.
    assertEquals(config, manager.removeConfigForModule(project, "/m/m.iml"))
    // With the binding gone, the lookup for the same module path returns the manager's default
    // config.
    assertEquals(manager.defaultConfig, manager.getConfigForModule(project, "/m/m.iml"))
  }

  @Test
  fun `a request to a URL that permanently redirects to itself fails after its redirects instead of hanging`() {
    ApplicationManager.getApplication()
    // Port 0 lets the OS pick a free port, which is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every request gets a 308 whose Location is its own URI, with no body (-1), so each redirect
    // leads back to the same URL.
    server.createContext("/") { it.responseHeaders.add("Location", it.requestURI.toString()); it.sendResponseHeaders(308, -1); it.close() }
    server.start()
    try {
      val uri = URI("http://127.0.0.1:${server.address.port}/api/contents/moved.ipynb")
      val session = RedirectAwareHttpSession(DefaultHttpSession(uri))
      // The block runs on another thread and is aborted after 20 seconds, so an endless redirect
      // loop fails the test instead of blocking it.
      assertTimeoutPreemptively(Duration.ofSeconds(20)) {
        assertThrows(JupyterRestClientException::class.java) {
          // With a limit of 3, the session should give up after a few hops and throw
          // JupyterRestClientException.
          runBlocking { session.executeAsync(HttpSession.Request(HttpSession.Method.PUT, uri, redirectLimit = 3)) }
        }
      }
    }
    finally {
      // A delay of 0 stops the server at once, even when an assertion failed.
      server.stop(0)
    }
  }

  @Test
  fun `a URL without a scheme is rejected by the settings page's checks`() {
    // A non-null result is a validation error; null means the URL passed.
    assertNotNull(JupyterUrlUtils.validateUrl("127.0.0.1:8888/?token=abc"))
    assertNull(JupyterUrlUtils.validateUrl("http://127.0.0.1:8888/?token=abc"))
    assertThrows(JupyterConnectionError::class.java) { JupyterConfiguredUtil.sanitizeUrlForVerifying("127.0.0.1:8888") }
    // Surrounding whitespace is trimmed before the URI is built.
    assertEquals(URI("http://127.0.0.1:8888"), JupyterConfiguredUtil.sanitizeUrlForVerifying("  http://127.0.0.1:8888 "))
  }
}
