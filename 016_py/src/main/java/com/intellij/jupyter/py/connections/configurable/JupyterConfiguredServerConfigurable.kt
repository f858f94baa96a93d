/*
 * Backs the settings form for a user-configured Jupyter server. Each editable field lives in an
 * observable property seeded from the saved config and bound to a lazily built UI DSL panel. Both
 * the test-connection panel and saving go through verifyConnection. It validates every field,
 * then, under modal progress, builds a config from the properties and asks JupyterConfiguredUtil
 * to verify it. A successful test writes the returned config back into the properties, while
 * saving keeps it as savedSettings and hands it to the connection settings manager.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.ide.DataManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.utils.JupyterUrlUtils
import com.intellij.jupyter.py.connections.configurable.ui.JupyterDiscoveredServerChooser
import com.intellij.jupyter.py.connections.configurable.ui.test.TestConnectionPanelWrapper
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionError
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionSuccessful
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.equalsTo
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.validation.validationErrorFor
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.plus
import com.intellij.ui.dsl.builder.trimmedTextValidation
import com.intellij.util.net.HttpProxyConfigurable

internal class JupyterConfiguredServerConfigurable(savedSettings: JupyterConfiguredServerConfig): JupyterServerConfigurable(null) {
  override var savedSettings: JupyterConfiguredServerConfig = savedSettings
  /**
   * Owner of the modal progress and of the discovery chooser: the first open project, or the
   * default project when none is open.
   */
  private val project: Project = ProjectManager.getInstance().openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject
  private val nameProperty: AtomicProperty<String> = AtomicProperty(savedSettings.name)
  private val urlProperty: AtomicProperty<String> = AtomicProperty(savedSettings.uri.toASCIIString())
  /**
   * Not private; the HUB, NOTEBOOK and AWS_SAGE_MAKER rows below show or hide by comparing this
   * property's value.
   */
  val authTypeProperty: AtomicProperty<JupyterAuthType> = AtomicProperty(savedSettings.authType)
  private val tokenProperty: AtomicProperty<String> = AtomicProperty(savedSettings.token)
  private val passwordProperty: AtomicProperty<String> = AtomicProperty(savedSettings.password)
  private val usernameProperty: AtomicProperty<String> = AtomicProperty(savedSettings.username)
  private val useSystemProxy = AtomicProperty(savedSettings.useSystemProxy)

  /**
   * The callback returns a status object instead of throwing, so a failed test is reported in the
   * panel rather than aborting the settings dialog.
   */
  private val testConnectionPanel = TestConnectionPanelWrapper {
    verifyAndGetStatus()
  }

  /**
   * Built once on first access; verifyConnection also reaches it through validateAll, so
   * validating forces the panel to exist.
   */
  override val formPanel: DialogPanel by lazy(fun(): DialogPanel {
    return panel {
      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.name")).widthGroup("Label")
        // Two checks apply: on input, blank text is flagged; on validation, the trimmed text must
        // be non-blank and free of forbidden characters.
        textField()
          .withNonBlackValidator()
          .bindText(nameProperty)
          .align(AlignX.FILL + AlignY.TOP)
          .trimmedTextValidation(validationErrorFor { validateWindowsFileName(it) })
      }.bottomGap(BottomGap.NONE)

      row {
        link(
          JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.link")
        ) {
          discoverLocalServerAndSetToUI()
        }.align(AlignX.RIGHT)
      }.topGap(TopGap.SMALL).bottomGap(BottomGap.NONE)

      row {
        label(JupyterBundle.message("jupyter.server.url.label")).widthGroup("Label")

        textField()
          .align(AlignX.FILL + AlignY.TOP)
          .bindText(urlProperty)
          .trimmedTextValidation(
            validationErrorFor {
              // validateUrl returns null for an acceptable URL, which means no error; otherwise
              // its message is shown.
              JupyterUrlUtils.validateUrl(it)?.let { validationErrorText ->
                validationErrorText.message
              }
            }
          )
          .applyToComponent {
            emptyText.text = JupyterBundle.message("jupyter.server.url.prompt")
          }
          .align(AlignX.FILL)
      }.bottomGap(BottomGap.NONE)
        .topGap(TopGap.NONE)

      row {
        label("").widthGroup("A") // Empty label to match line above
        comment(JupyterBundle.message("jupyter.server.url.comment"))
      }.topGap(TopGap.NONE)
        .bottomGap(BottomGap.MEDIUM)

      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.server.type")).widthGroup("Label")

        // One segment per JupyterAuthType entry, labelled with its title; choosing one updates
        // authTypeProperty and so the visible rows below.
        segmentedButton(
          JupyterAuthType.entries
        ) {
          text = it.title
        }.bind(authTypeProperty)
      }

      indent {
        row(JupyterBundle.message("Jupyter.managed.server.settings.username")) {
          textField().also {
            it.component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
          }.bindText(usernameProperty)
            .align(AlignX.FILL + AlignY.TOP)
        }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

        row(JupyterBundle.message("Jupyter.managed.server.settings.password")) {
          passwordField().also {
            it.component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
          }.bindText(passwordProperty)
            .align(AlignX.FILL + AlignY.TOP)
        }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

        // The HUB token row and the NOTEBOOK token-or-password row both edit tokenProperty; only
        // one is visible at a time, so the user sees a single token field.
        row(JupyterBundle.message("Jupyter.managed.server.settings.token")) {
          textField().also {
            it.component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
          }.bindText(tokenProperty)
            .align(AlignX.FILL + AlignY.TOP)
        }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))


        row(JupyterBundle.message("Jupyter.managed.server.settings.tokenOrPassword")) {
          textField().also {
            it.component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
          }.bindText(tokenProperty)
            .align(AlignX.FILL + AlignY.TOP)
        }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.NOTEBOOK))

        row {
          comment(JupyterBundle.message("jupyter.server.auth.sagemaker.comment"))
        }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.AWS_SAGE_MAKER))
      }

      row {
        checkBox(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.prefix"))
          .bindSelected(useSystemProxy)
          .gap(RightGap.SMALL)
        link(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.suffix")) {
          // Finds the settings dialog from the focused component's data context, asynchronously,
          // and selects the HTTP proxy page if that dialog contains one.
          DataManager.getInstance().dataContextFromFocusAsync.then { context: DataContext? ->
            Settings.KEY.getData(context!!)?.let { settings ->
              settings.find(HttpProxyConfigurable::class.java)?.let { settings.select(it) }
            }
          }
        }
      }

      row {
        cell(testConnectionPanel.mainComponent)
          .align(AlignX.FILL)
      }.topGap(TopGap.MEDIUM)
    }
  })

  /**
   * Discards unsaved edits by reloading every property from savedSettings after the base reset.
   */
  override fun reset() {
    super.reset()
    resetFromConfig(savedSettings)
  }

  /**
   * Compares as data-class values; the URL is sanitized in getConfigFromUI first, so text that
   * sanitizes to the saved URI counts as unmodified.
   */
  override fun isPanelModified(): Boolean {
    return savedSettings != getConfigFromUI()
  }

  @Throws(ConfigurationException::class)
  override fun saveSettings() {
    // Any failure, including validation or network errors, is rethrown as a ConfigurationException
    // carrying the original message under the connection-error title.
    val config = try {
      verifyConnection()
    } catch (e: Throwable) {
      throw ConfigurationException(
        /* message = */ e.message,
        /* title = */ JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.error.title")
      )
    }

    // A null result from verification leaves savedSettings and the manager untouched.
    if (config == null) return

    this.savedSettings = config
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(this.savedSettings)
  }

  override fun getDisplayName(): String {
    // A blank name, such as only spaces, shows the generic empty-name placeholder instead.
    return nameProperty.get().let {
      if (it.isBlank()) {
        JupyterBundle.message("jupyter.server.list.empty.configured.name")
      } else {
        it
      }
    }
  }

  private fun verifyAndGetStatus(): TestConnectionStatus {
    return try {
      val newConfig = verifyConnection()
      if (newConfig != null) {
        // Pushes the verified config back into the properties, so the form shows whatever the
        // verifier returned rather than what was typed.
        resetFromConfig(newConfig)
      }
      TestConnectionSuccessful()
    } catch (e: Throwable) {
      TestConnectionError(e)
    }
  }

  @Throws(ConfigurationException::class)
  private fun verifyConnection(): JupyterConfiguredServerConfig? {
    // Field validation runs on the calling (event) thread before the modal progress, so an invalid
    // form throws before any network check; the first error's message becomes the
    // ConfigurationException text.
    formPanel.validateAll().firstOrNull()?.let { throw ConfigurationException(it.message) }
    // Blocks the calling thread until the modal task finishes; the form's values are read inside
    // the task.
    return runWithModalProgressBlocking(
      /* project = */ project,
      /* title = */ JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.progress")
    ) {
      val newConfig = getConfigFromUI()
      JupyterConfiguredUtil.verifyAndGetConfig(newConfig)
    }
  }

  /**
   * Each property setter also updates its bound component, so this refreshes the whole form.
   */
  private fun resetFromConfig(serverConfig: JupyterConfiguredServerConfig) {
    nameProperty.set(serverConfig.name)
    urlProperty.set(serverConfig.uri.toASCIIString())
    authTypeProperty.set(serverConfig.authType)
    tokenProperty.set(serverConfig.token)
    passwordProperty.set(serverConfig.password)
    usernameProperty.set(serverConfig.username)
    useSystemProxy.set(serverConfig.useSystemProxy)
  }

  private fun getConfigFromUI(): JupyterConfiguredServerConfig {
    // Only the URL is transformed; every other field is copied as typed. copy keeps any
    // savedSettings fields this form does not edit.
    val uri = JupyterConfiguredUtil.sanitizeUrlForVerifying(urlProperty.get())
    return savedSettings.copy(
      name = nameProperty.get(),
      uri = uri,
      authType = authTypeProperty.get(),
      token = tokenProperty.get(),
      password = passwordProperty.get(),
      username = usernameProperty.get(),
      useSystemProxy = useSystemProxy.get()
    )
  }

  private fun discoverLocalServerAndSetToUI() {
    // Returns without changes when discovery yields no server or the user makes no choice.
    val server = JupyterDiscoveredServerChooser.discoverAndChoose(project, disposable) ?: return

    urlProperty.set(server.uri.toString())
    // Switches to NOTEBOOK auth so the token-or-password row becomes the visible one.
    authTypeProperty.set(JupyterAuthType.NOTEBOOK)
    // An existing token is kept when the discovered one is null or blank.
    server.token?.takeIf { it.isNotBlank() }?.also { tokenProperty.set(it) }
  }

  /**
   * Runs on every edit, so an emptied field is flagged immediately rather than only on apply.
   */
  private fun Cell<JBTextField>.withNonBlackValidator(): Cell<JBTextField> {
    return validationOnInput {
      if (it.text.isBlank()) {
        ValidationInfo(JupyterBundle.message("settings.jupyter.should.not.be.empty"))
      } else {
        null
      }
    }
  }

  private fun validateWindowsFileName(text: String): String? {
    // Matches any of < > : " / \ | ? *. For example, "my:server" yields the error message, "" and
    // "  " also yield it, and "local" returns null.
    val forbiddenRegex = Regex("[<>:\"/\\\\|?*]")
    return if (text.isNotBlank() && !forbiddenRegex.containsMatchIn(text)) {
      null
    } else {
      JupyterBundle.message("dialog.message.connection.name.should.not.contain.following.characters")
    }
  }
}
