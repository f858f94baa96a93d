/*
 * Runs the settings page that lists Jupyter server connections on the left and shows the selected
 * connection's editor on the right. reset loads the saved configs from the connection settings
 * manager, sorts them and wraps each one in a per-server configurable held in a list model. The
 * toolbar's add and remove actions change that model and record each change in two side lists.
 * isModified reads those lists and every entry, and apply pushes each entry's changes and then
 * deletes removed configs from settings. enableSearch, selectConfig, lastSelectedConfigId and
 * isCanceled let callers choose an entry and find out how the dialog closed.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.connections.configurable.ui.JupyterDiscoveredServerChooser
import com.intellij.jupyter.py.connections.configurable.ui.JupyterSettingRender
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnActionButton
import com.intellij.ui.CollectionListModel
import com.intellij.ui.JBColor
import com.intellij.ui.LayeredIcon
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.CardLayout

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class JupyterServersConfigurable : SearchableConfigurable, Configurable.NoScroll  {

    /**
     * Uses the first open project, or the default project when none is open, for server discovery
     * and for removing configs from settings.
     */
    private val project =  ProjectManager.getInstance().openProjects.firstOrNull()?: ProjectManager.getInstance().defaultProject
    private val jupyterSettings = JupyterConnectionSettingsManager.getInstance()

    /**
     * Holds the entries shown in the list. New managed entries go after the last managed entry,
     * and new configured entries go at the end.
     */
    private val configurableModels: CollectionListModel<JupyterServerConfigurable> = CollectionListModel()

    /**
     * Entries that were loaded by reset and removed since. apply deletes their saved configs.
     */
    private val removedConfigurable = mutableListOf<JupyterServerConfigurable>()
    /**
     * Entries created since the last reset or apply. Removing one of these only drops it from this
     * list, so an entry that is created and then removed leaves no trace in settings.
     */
    private val addedConfigurable = mutableListOf<JupyterServerConfigurable>()

    private val configurableList = JBList(configurableModels)
    /**
     * Runs once at the end of the next reset and is then cleared, so it does not run again on a
     * later reset.
     */
    private var postponedActionAfterInit: (() -> Unit)? = null

    /**
     * Recorded in disposeUIResources, before the model is emptied, so it survives after the page
     * closes.
     */
    var lastSelectedConfigId: String? = null
        private set

    /**
     * Set to true by cancel and to false by apply, so it reflects the last of the two calls.
     */
    var isCanceled: Boolean = false
        private set

    /**
     * Any option text containing "aws" or "sage" in any letter case returns a task that selects
     * the first configured entry and sets its auth type to SageMaker. If no configured entry
     * exists, the task creates one first. For example, "AWS SageMaker" matches the first branch
     * and "sagemaker" matches the second, and both do the same work. Any other text returns null.
     */
    override fun enableSearch(option: String): Runnable? {
        return when {
            StringUtil.containsIgnoreCase(option, "aws") -> {
                Runnable {
                    val awsConfigurable = configurableModels.items.filterIsInstance<JupyterConfiguredServerConfigurable>().firstOrNull() ?: createNewConfigured()

                    configurableList.setSelectedValue(awsConfigurable, true)
                    awsConfigurable.authTypeProperty.set(JupyterAuthType.AWS_SAGE_MAKER)
                }
            }
            StringUtil.containsIgnoreCase(option, "sage") -> {
                Runnable {
                    val awsConfigurable = configurableModels.items.filterIsInstance<JupyterConfiguredServerConfigurable>().firstOrNull() ?: createNewConfigured()

                    configurableList.setSelectedValue(awsConfigurable, true)
                    awsConfigurable.authTypeProperty.set(JupyterAuthType.AWS_SAGE_MAKER)
                }
            }
            else -> null
        }
    }

    override fun getDisplayName(): String {
        return JupyterBundle.message("settings.jupyter.servers.configurable.name")
    }

    override fun getHelpTopic(): String {
        return "tool_window.jupyter_server_log"
    }

    /**
     * The id is the class's fully qualified name.
     */
    override fun getId(): String {
        return this::class.java.name
    }

    /**
     * A pending addition or removal is enough to count as modified. Otherwise the page is modified
     * when any single entry reports its own change.
     */
    override fun isModified(): Boolean {
        if (addedConfigurable.isNotEmpty() || removedConfigurable.isNotEmpty()) {
            return true
        }

        return configurableModels.items.any(JupyterServerConfigurable::isModified)
    }

    /**
     * Entries are applied first and removed configs are deleted afterwards. Both side lists are
     * then cleared, so the next isModified depends only on the entries themselves.
     */
    override fun apply() {
        isCanceled = false
        for (configurableProvider in configurableModels.items) {
            configurableProvider.apply()
        }

        // Deletes by the config the entry was loaded with, not by its edited fields.
        for (it in removedConfigurable) {
            jupyterSettings.removeConfig(project, it.savedSettings)
        }

        removedConfigurable.clear()
        addedConfigurable.clear()
    }

    override fun cancel() {
        isCanceled = true
        super<SearchableConfigurable>.cancel()
    }

    /**
     * If no entry's saved id matches, the method returns and the current selection stays as it is.
     */
    fun selectConfig(configId: String?) {
        val configurable = configurableModels.items.firstOrNull { it.savedSettings.id == configId } ?: return
        configurableList.setSelectedValue(configurable, true)
    }

    /**
     * Builds a name that is unique among the current display names, creates a new config and its
     * configurable, and passes it to internalAddAction. That call inserts it at the end, selects
     * it and records it as added.
     */
    internal fun createNewConfigured(): JupyterConfiguredServerConfigurable {
        val alreadyRegisteredNames  = configurableModels.items.map { it.displayName }
        val newName = JupyterConfiguredUtil.generateUniqueName(JupyterConfiguredServerConfig.CONNECTION_NAME, alreadyRegisteredNames)
        val newConfig = JupyterConfiguredServerConfig.new(name = newName)
        val newConfigurable = JupyterConfiguredServerConfigurable(newConfig)
        internalAddAction(newConfigurable)
        return newConfigurable
    }

    override fun reset() {
        // Captured before the model is replaced, so the same server can be selected again
        // afterwards.
        val prevSelected = configurableList.selectedValue?.savedSettings?.id
        removedConfigurable.clear()
        addedConfigurable.clear()

        // The sort order comes entirely from these two comparator objects.
        val comparator = JupyterServersConfigurableResetInlinedCompareByClosure<JupyterServerConfig>()
        val configs = jupyterSettings.all
            .sortedWith(JupyterServersConfigurableResetInlinedThenByClosure(comparator))

        val configurables = configs.map {
            when (it) {
                is JupyterConfiguredServerConfig -> JupyterConfiguredServerConfigurable(it)
                is JupyterManagedServerConfig -> JupyterManagedServerConfigurable(it)
            }
        }

        configurableModels.replaceAll(configurables)
        // Each entry is reset after insertion so its fields show the saved values.
        configurableModels.items.forEach(JupyterServerConfigurable::reset)
        // If the previously selected id is gone, for example because the server was deleted,
        // indexOfFirst gives -1 and the first entry is selected instead.
        val prevSelectedIndex = configurables.indexOfFirst { it.savedSettings.id == prevSelected }
        configurableList.selectedIndex = if (prevSelectedIndex >= 0) prevSelectedIndex else 0

        postponedActionAfterInit?.invoke()
        postponedActionAfterInit = null
    }

    /**
     * Each entry's UI is disposed and the model is emptied. Because of this, reset must run again
     * before the list shows anything.
     */
    override fun disposeUIResources() {
        lastSelectedConfigId = configurableList.selectedValue?.savedSettings?.id
        for (configurableProvider in configurableModels.items) {
            configurableProvider.disposeUIResources()
        }

        configurableModels.removeAll()
        removedConfigurable.clear()
        addedConfigurable.clear()
    }

    /**
     * Builds a splitter with the list taking 35% on the left and a card panel on the right. Every
     * selection change rebuilds the right side from the selected entry.
     */
    override fun createComponent(): JComponent {
        configurableList.selectionMode = ListSelectionModel.SINGLE_SELECTION

        configurableList.cellRenderer = JupyterSettingRender.createRenderer()

        val decoratedModuleList = decorateModuleList(configurableList)
        val jSplitPane = Splitter(false, 0.35f)
        jSplitPane.firstComponent = decoratedModuleList

        val cardLayout = CardLayout()
        val contentPanel = JPanel(cardLayout)
        jSplitPane.secondComponent = contentPanel

        configurableList.addListSelectionListener {
            val selectedConfigurable: JupyterServerConfigurable? = configurableList.selectedValue
            showConfigConfigurable(contentPanel, selectedConfigurable)
        }

        // Selects and shows the first entry when the list has items. With no items, the right side
        // stays blank until the selection changes.
        if (configurableList.itemsCount > 0) {
            configurableList.selectedIndex = 0
            val selectedConfigurable: JupyterServerConfigurable? = configurableModels.getElementAt(0)
            showConfigConfigurable(contentPanel, selectedConfigurable)
        }

        return jSplitPane
    }

    /**
     * Builds the list toolbar with move up and move down turned off. In the paid version, add
     * opens a popup of three add actions and remove is enabled. Otherwise both add and remove are
     * cleared from the toolbar. The decorator's action panel is then moved into a header next to a
     * title.
     */
    private fun decorateModuleList(configsList: JBList<JupyterServerConfigurable>): JPanel {
        val decorator = ToolbarDecorator.createDecorator(configsList)

        decorator.disableUpDownActions()

        val addConfiguredAction = DumbAwareAction.create(
            JupyterBundle.message("jupyter.server.list.add.server.configured"),
                AllIcons.Webreferences.Server) {
            createNewConfigured()
        }

        val addLocalExternalAction = DumbAwareAction.create(
            JupyterBundle.message("jupyter.server.list.add.server.local"),
            AllIcons.Nodes.HomeFolder
        ) {
            // The disposable is freed in finally, so it is released even if discovery throws.
            val discoverServerDisposable = Disposer.newDisposable("Jupyter Settings add local action")

            val server = try {
                JupyterDiscoveredServerChooser.discoverAndChoose(project, discoverServerDisposable)
            } finally {
                Disposer.dispose(discoverServerDisposable)
            }
            // A null result, such as a cancelled chooser, adds nothing.
            if (server == null) {
                return@create
            }
            val configured = createNewConfigured()
            configured.updateByServer(server)

            // The name is computed after the new entry is already in the list, so that entry's
            // generic name also counts as taken.
            val alreadyRegisteredNames = configurableModels.items.map { it.displayName }
            val newName = JupyterConfiguredUtil.generateUniqueName(JupyterBundle.message("jupyter.server.list.add.server.local"), alreadyRegisteredNames)
            configured.nameProperty.set(newName)
        }

        val addManagedAction = DumbAwareAction.create(
            JupyterBundle.message("jupyter.server.list.add.server.managed"),
            AllIcons.Nodes.Desktop
        ) {
            // Creates a managed entry with a unique name. internalAddAction places it after the
            // existing managed entries.
            val alreadyRegisteredNames = configurableModels.items.map { it.displayName }
            val newName = JupyterConfiguredUtil.generateUniqueName(JupyterManagedServerConfig.CONNECTION_NAME, alreadyRegisteredNames)
            val newConfig = JupyterManagedServerConfig.new(newName)
            val newConfigurable = JupyterManagedServerConfigurable(newConfig)
            internalAddAction(newConfigurable)
        }

        val actionGroup = if (JupyterLicence.isPaidVersion()) {
            DefaultActionGroup(addManagedAction, addConfiguredAction, addLocalExternalAction)
        }
        else {
            DefaultActionGroup(addManagedAction)
        }

        if (JupyterLicence.isPaidVersion()) {
            decorator.setAddActionName(JupyterBundle.message("jupyter.server.list.add.server"))
                .setAddIcon(LayeredIcon.ADD_WITH_DROPDOWN)
                .setAddAction({ button ->
                    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
                        JupyterBundle.message("jupyter.server.list.add.server"),
                        actionGroup,
                        button.getDataContext(),
                        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                        false
                    )
                    popup.show(button.getPreferredPopupPoint())
                })
                .setRemoveActionName(JupyterBundle.message("jupyter.server.list.remove.configured.server"))
                .setRemoveAction({ button: AnActionButton ->
                    val selectedIndex = configsList.selectedIndex
                    val selectedValue = configsList.selectedValue

                    if (selectedValue == null) {
                        return@setRemoveAction
                    }

                    // The last remaining managed entry cannot be removed. For example, with one
                    // managed and two configured entries, removing the managed one is ignored,
                    // while either configured entry can still be removed.
                    if (selectedValue is JupyterManagedServerConfigurable
                        && configurableModels.items.count { it is JupyterManagedServerConfigurable } <= 1
                    ) {
                        return@setRemoveAction
                    }

                    configurableModels.remove(selectedValue)
                    selectedValue.disposeUIResources()

                    // An entry created since the last apply is simply forgotten. An entry that was
                    // loaded goes to removedConfigurable, so apply will delete its saved config.
                    if (addedConfigurable.contains(selectedValue)) {
                        addedConfigurable.remove(selectedValue)
                    }
                    else {
                        removedConfigurable.add(selectedValue)
                    }

                    // Keeps the same index, limited to the new last index. For example, removing
                    // index 2 of 3 items selects index 1. Removing the only item gives -1, which
                    // clears the selection.
                    configurableList.selectedIndex = minOf(selectedIndex, configurableList.itemsCount - 1)
                })
                .setRemoveActionUpdater { configsList.selectedValue != null }
        }
        else {
            decorator.setRemoveAction(null)
            decorator.setAddAction(null)
        }

        val contentPanel = decorator.createPanel()


        // The border draws lines on the top, left and right sides but not the bottom, so the
        // header joins the list panel below it.
        val header = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.compound(
                JBUI.Borders.customLine(JBColor.border(), 1, 1, 0, 1),
                JBUI.Borders.empty(4, 6))

            // Add title label on the left
            val titleLabel = JLabel(JupyterBundle.message("settings.jupyter.servers.list.title")).apply {
                font = UIUtil.getLabelFont()
                foreground = UIUtil.getLabelForeground()
            }
            add(titleLabel, BorderLayout.WEST)

            // Move actions panel from decorator to here
            val actionsPanel = decorator.getActionsPanel().apply {
                border = null // Remove default border
            }
            add(actionsPanel, BorderLayout.EAST)
        }

        return JPanel(BorderLayout()).apply {
            add(header, BorderLayout.NORTH)
            add(contentPanel, BorderLayout.CENTER)
        }
    }

    /**
     * Marks the entry as freshly created and resets it so it loads its new config before it is
     * shown. A managed entry goes right after the last managed one: for [M, M, C] that is index 2,
     * and with no managed entries indexOfLast gives -1, so the index is 0. A configured entry is
     * appended at the end. The entry is then selected and recorded as added.
     */
    private fun internalAddAction(configurable: JupyterServerConfigurable) {
        configurable.isFreshCreated = true
        configurable.reset()
        val insertIndex = when (configurable) {
            is JupyterManagedServerConfigurable -> {
                configurableModels.items.indexOfLast { it is JupyterManagedServerConfigurable } + 1
            }
            is JupyterConfiguredServerConfigurable -> {
                configurableModels.size
            }
        }
        configurableModels.add(insertIndex, configurable)
        configurableList.setSelectedIndex(configurableModels.items.indexOf(configurable))

        addedConfigurable.add(configurable)
    }

    /**
     * The panel is emptied first, so it holds only one child at a time. A null selection shows the
     * empty-state panel instead of an editor.
     */
    private fun showConfigConfigurable(contentPanel: JPanel, configPanel: JupyterServerConfigurable?) {
        contentPanel.removeAll()
        val configComponent = configPanel?.createComponent() ?: createEmptyComponent()

        contentPanel.add(configComponent)
        (contentPanel.layout as CardLayout).show(contentPanel, configPanel?.displayName)
        // Revalidate and repaint are needed after changing the children of a visible container, so
        // the new layout is computed and drawn.
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * The empty-state panel shows a message saying there are no servers.
     */
    private fun createEmptyComponent(): SimpleToolWindowPanel {
        return SimpleToolWindowPanel(false).apply {
            emptyText.text = JupyterBundle.message("jupyter.server.list.empty")
        }
    }
}
