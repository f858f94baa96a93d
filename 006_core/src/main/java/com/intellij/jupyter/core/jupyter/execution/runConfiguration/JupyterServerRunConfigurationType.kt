/*
 * Registers a run configuration type for a managed Jupyter server that is only active when
 * ManagedServerKind.get() returns RUN_CONF. The constructor refuses registration for the other
 * kinds, and isApplicable applies the same check again for each project. The type itself and the
 * standalone factory() both create JupyterServerRunConfiguration instances. Both take their
 * options class from the same JupyterServerRunConfigurationPathForm singleton.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

import javax.swing.Icon

internal class JupyterServerRunConfigurationType :
  SimpleConfigurationType(
    ID,
    JupyterBundle.message("jupyter.server.run.configuration.type.name"),
    JupyterBundle.message("jupyter.server.run.configuration.type.description"),
    NotNullLazyValue.atomicLazy { JUPYTER_RUN_CONFIGURATION_ICON },
  ) {

  // Throwing ExtensionNotApplicableException from the constructor tells the platform to drop this
  // extension, so for LEGACY or EXTENDED the type never appears.
  init {
    when (ManagedServerKind.get()) {
      ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> throw ExtensionNotApplicableException.create()
      ManagedServerKind.RUN_CONF -> Unit
    }
  }

  // Returns false outside RUN_CONF, and otherwise falls back to the base class check.
  override fun isApplicable(project: Project): Boolean = when (ManagedServerKind.get()) {
    ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> false
    ManagedServerKind.RUN_CONF -> super.isApplicable(project)
  }

  // Lets the configuration be used while indices are still being built.
  override fun isDumbAware(): Boolean = true

  // The template takes the localized type name as its display name.
  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    JupyterServerRunConfiguration(project, this, name)

  // Shares the options class with the factory below, so configurations from either path store the
  // same options.
  override fun getOptionsClass(): Class<out AbstractJupyterServerRunConfigurationOptions> =
    JupyterServerRunConfigurationPathForm.instance().optionsClass


  companion object {
    const val ID: String = "JupyterServerRunConfigurationType"

    internal val JUPYTER_RUN_CONFIGURATION_ICON: Icon
      get() = jupyterRunConfigurationIconLazy.value
    /**
     * The icon is resolved on first access and then cached.
     */
    private val jupyterRunConfigurationIconLazy = lazy {
      JupyterCoreIcons.StatusBarJupyter
    }

    fun factory(): ConfigurationFactory {
      val configurationType = ConfigurationTypeUtil.findConfigurationType(JupyterServerRunConfigurationType::class.java)
      return object : ConfigurationFactory(configurationType) {

        override fun isApplicable(project: Project): Boolean = when (ManagedServerKind.get()) {
          ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> false
          ManagedServerKind.RUN_CONF -> super.isApplicable(project)
        }

        // Unlike the type's template, this one is named with the fixed string "Jupyter Server".
        override fun createTemplateConfiguration(project: Project): JupyterServerRunConfiguration {
          return JupyterServerRunConfiguration(project, this, "Jupyter Server")
        }

        // Reuses the type ID, so configurations from this factory are matched to the type's own
        // ID.
        override fun getId(): String {
          return ID
        }

        override fun getOptionsClass(): Class<out AbstractJupyterServerRunConfigurationOptions> =
          JupyterServerRunConfigurationPathForm.instance().optionsClass
      }
    }
  }
}
