/*
 * Edits one user-configured Jupyter server connection in a settings form and saves it once a
 * server check passes. Each editable value lives in an observable property seeded from
 * savedSettings. The form rows bind to these properties, resetFromConfig pushes a config into
 * them, and getConfigFromUI reads them back into a copy of savedSettings. Both saving and the
 * test-connection panel go through verifyConnection, which validates the form first and then
 * checks the server under a modal progress dialog. Only a non-null verified config replaces
 * savedSettings and is passed to the connection settings manager.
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
import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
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

internal class JupyterConfiguredServerConfigurable(
    savedSettings: JupyterConfiguredServerConfig,
) : JupyterServerConfigurable() {

    /**
     * Replaced only in saveSettings, after verification returns a config. The form is compared
     * against it to detect unsaved changes.
     */
    override var savedSettings: JupyterConfiguredServerConfig = savedSettings

    private val project: Project

    val nameProperty: AtomicProperty<String>
    private val urlProperty: AtomicProperty<String>
    val authTypeProperty: AtomicProperty<JupyterAuthType>
    private val tokenProperty: AtomicProperty<String>
    private val passwordProperty: AtomicProperty<String>
    private val usernameProperty: AtomicProperty<String>
    private val useSystemProxy: AtomicProperty<Boolean>

    private val testConnectionPanel: TestConnectionPanelWrapper

    init {
        val openProjects = ProjectManager.getInstance().openProjects
        // Uses the first open project, or the default project when none is open. It owns the modal
        // progress of the server check and the discovery chooser.
        project = openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject

        nameProperty = AtomicProperty(savedSettings.name)
        // The field shows the URI's ASCII form, so non-ASCII characters appear percent-encoded.
        urlProperty = AtomicProperty(savedSettings.uri.toASCIIString())
        authTypeProperty = AtomicProperty(savedSettings.authType)
        tokenProperty = AtomicProperty(savedSettings.token)
        passwordProperty = AtomicProperty(savedSettings.password)
        usernameProperty = AtomicProperty(savedSettings.username)
        useSystemProxy = AtomicProperty(savedSettings.useSystemProxy)

        // The panel's callback runs the full verification. Any failure, including a form
        // validation error, comes back as an error status instead of an exception.
        testConnectionPanel = TestConnectionPanelWrapper {
            verifyAndGetStatus()
        }
    }

    /**
     * Built on first access. verifyConnection reads it for validation, so a test or save also
     * builds the form if it has not been shown yet.
     */
    override val formPanel: DialogPanel by lazy {
        (
            panel {
                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.name")).widthGroup("Label")
                    // The name is checked twice: for blankness on every input, and for forbidden
                    // file-name characters on the trimmed text. So "  a  " passes while ":a" is
                    // rejected.
                    textField().withNonBlackValidator()
                        .bindText(nameProperty)
                        .align(AlignX.FILL + AlignY.TOP)
                        .trimmedTextValidation(
                            validationErrorFor { it.validateWindowsFileName() }
                        )
                }.bottomGap(BottomGap.NONE)

                row {
                    // Picking a discovered server overwrites the URL, switches the auth type to
                    // NOTEBOOK and may replace the token.
                    link(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.link")) {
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
                                // An error message from validateUrl marks the field invalid; a
                                // null result accepts the URL.
                                JupyterUrlUtils.validateUrl(it)?.message
                            }
                        )
                        .applyToComponent {
                            emptyText.setText(JupyterBundle.message("jupyter.server.url.prompt"))
                        }
                        .align(AlignX.FILL)
                }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE)

                row {
                    // The empty label joins the "Label" width group so that the comment lines up
                    // under the input fields.
                    label("").widthGroup("Label")
                    comment(JupyterBundle.message("jupyter.server.url.comment"))
                }

                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.server.type"))
                        .widthGroup("Label")
                    // One button per auth type entry. The bound property drives which credential
                    // rows below are visible.
                    segmentedButton(JupyterAuthType.entries) {
                        text = it.title
                    }.bind(authTypeProperty)
                }
                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.username"))
                        .widthGroup("Label")
                    textField()
                        .applyToComponent {
                            emptyText.setText(JupyterBundle.message("jupyter.server.auth.prompt"))
                        }
                        .bindText(usernameProperty)
                        .align(AlignX.FILL + AlignY.TOP)
                }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.password"))
                        .widthGroup("Label")
                    passwordField()
                        .applyToComponent {
                            emptyText.setText(JupyterBundle.message("jupyter.server.auth.prompt"))
                        }
                        .bindText(passwordProperty)
                        .align(AlignX.FILL + AlignY.TOP)
                }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.token")).widthGroup("Label")
                    textField()
                        .applyToComponent {
                            emptyText.setText(JupyterBundle.message("jupyter.server.auth.prompt"))
                        }
                        .bindText(tokenProperty)
                        .align(AlignX.FILL + AlignY.TOP)
                }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

                // This row and the HUB token row bind the same tokenProperty, so a token typed
                // under one type is kept after switching to the other.
                row {
                    label(JupyterBundle.message("Jupyter.managed.server.settings.tokenOrPassword"))
                        .widthGroup("Label")
                    textField()
                        .applyToComponent {
                            emptyText.setText(JupyterBundle.message("jupyter.server.auth.prompt"))
                        }
                        .bindText(tokenProperty)
                        .align(AlignX.FILL + AlignY.TOP)
                }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.NOTEBOOK))

                // SageMaker shows only a note and no credential fields. Values typed under other
                // types stay in the properties and are still copied into the config.
                row {
                    label("").widthGroup("Label")
                    comment(JupyterBundle.message("jupyter.server.auth.sagemaker.comment"))
                }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.AWS_SAGE_MAKER))

                row {
                    checkBox(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.prefix"))
                        .bindSelected(useSystemProxy)
                        .gap(RightGap.SMALL)
                    // Finds the enclosing Settings dialog from the focused component and selects
                    // its HTTP proxy page. If the form is not inside Settings or the page is not
                    // found, the link does nothing.
                    link(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.suffix")) {
                        val focus = DataManager.getInstance().dataContextFromFocusAsync
                        focus.then {
                            val settings = Settings.KEY.getData(it)
                            val findConfigurable = settings?.find(HttpProxyConfigurable::class.java)
                            if (findConfigurable != null) {
                                settings.select(findConfigurable)
                            } else {
                                null
                            }
                        }
                    }
                }

                row {
                    cell(testConnectionPanel.getMainComponent())
                        .align(AlignX.FILL)
                }.topGap(TopGap.MEDIUM)
            }
        ).standardizeForm()
    }

    /**
     * The properties are overwritten from savedSettings after the base reset, which discards
     * unsaved edits in the form.
     */
    override fun reset() {
        super.reset()
        resetFromConfig(savedSettings)
    }

    override fun isPanelModified(): Boolean {
        // The comparison uses the sanitized URL from getConfigFromUI. So an input that sanitizes
        // to the saved URI does not count as a change.
        return savedSettings != getConfigFromUI()
    }

    @Throws(ConfigurationException::class)
    override fun saveSettings() {
        // Every failure, including a form validation error, is rethrown as a
        // ConfigurationException with the connection-error title. A null verification result ends
        // the save without an error and leaves savedSettings unchanged.
        val config = try {
            verifyConnection()
        } catch (t: Throwable) {
            throw ConfigurationException(
                t.message,
                JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.error.title")
            )
        } ?: return

        savedSettings = config
        JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
    }

    override fun getDisplayName(): String {
        // A blank or whitespace-only name shows the fallback label instead.
        return nameProperty.get().ifBlank {
            JupyterBundle.message("jupyter.server.list.empty.configured.name")
        }
    }

    private fun verifyAndGetStatus(): TestConnectionStatus {
        return try {
            // Whatever config verification returns is written back into the form. A null result
            // leaves the fields as they are and still reports success.
            verifyConnection()?.let {
                resetFromConfig(it)
            }
            TestConnectionSuccessful()
        } catch (t: Throwable) {
            TestConnectionError(t)
        }
    }

    private fun verifyConnection(): JupyterConfiguredServerConfig? {
        // Any failing field check stops the run before any network call, and its message
        // becomes the exception text. Without this, an empty name or a bad URL would still be
        // sent to the server check. It runs on the calling (event) thread, as it reads the form.
        formPanel.validateAll().firstOrNull()?.let { throw ConfigurationException(it.message) }
        // Blocks the caller until the check finishes. Exceptions from the check reach
        // verifyConnection's caller.
        return runWithModalProgressBlocking(
            project,
            JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.progress")
        ) {
            val config = getConfigFromUI()

            return@runWithModalProgressBlocking JupyterConfiguredUtil.verifyAndGetConfig(config)
        }
    }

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
        // The URL is sanitized here, so both the modification check and verification see the
        // sanitized form.
        val url = JupyterConfiguredUtil.sanitizeUrlForVerifying(urlProperty.get())

        // copy keeps every field of savedSettings that this form does not edit.
        return savedSettings.copy(
            name = nameProperty.get(),
            uri = url,
            authType = authTypeProperty.get(),
            token = tokenProperty.get(),
            password = passwordProperty.get(),
            username = usernameProperty.get(),
            useSystemProxy = useSystemProxy.get(),
        )
    }

    private fun discoverLocalServerAndSetToUI() {
        // If the chooser returns null, the method returns early and the form stays unchanged.
        val server = JupyterDiscoveredServerChooser.discoverAndChoose(project, disposable) ?: return
        updateByServer(server)
    }

    fun updateByServer(server: DiscoveredServer) {
        urlProperty.set(server.uri.toString())
        authTypeProperty.set(JupyterAuthType.NOTEBOOK)
        // A null or blank discovered token keeps the current token. For example, a server
        // reporting "" does not erase a token the user typed.
        server.token?.ifBlank { null }?.let {
            tokenProperty.set(it)
        }
    }

    private fun Cell<JBTextField>.withNonBlackValidator(): Cell<JBTextField> {
        // Runs on every edit. Blank or whitespace-only text gives the "should not be empty" error.
        return validationOnInput {
            if (it.text.isBlank()) ValidationInfo(JupyterBundle.message("settings.jupyter.should.not.be.empty"))
            else null
        }
    }

    // Blank names and names with characters forbidden in Windows file names are rejected
    private fun String.validateWindowsFileName(): String? {
        // For example, "lab server" returns null, while "lab/server" or "   " returns the error
        // message.
        return if (!isBlank() && !contains(Regex("[<>:\"/\\\\|?*]"))) null
        else JupyterBundle.message("dialog.message.connection.name.should.not.contain.following.characters")
    }
}
