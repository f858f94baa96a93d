// Stand-in for the host's Copy action: it hands the copy to the context's copy provider.
package com.intellij.ide.actions;

import com.intellij.ide.CopyProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

public class CopyAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
    // This stub never reads isCopyVisible, which IntelliJ's CopyAction consults for visibility.
    e.getPresentation().setEnabled(provider != null && provider.isCopyEnabled(e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
    if (provider != null && provider.isCopyEnabled(e.getDataContext())) provider.performCopy(e.getDataContext());
  }
}
