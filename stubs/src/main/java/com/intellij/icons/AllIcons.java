// Stand-in for the host's icon set: blank placeholder icons under the names the plug-in uses.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

/**
 * Every field holds a blank 16-pixel EmptyIcon, whereas IntelliJ's AllIcons fields hold drawn
 * images.
 */
public final class AllIcons {
  public static final Icon Empty = EmptyIcon.create(16);

  public static final class Gutter {
    public static final Icon Unfold = EmptyIcon.create(16);
  }

  public static final class Vcs {
    public static final Icon Remove = EmptyIcon.create(16);
  }

  public static final class FileTypes {
    public static final Icon Unknown = EmptyIcon.create(16);
  }

  public static final class Nodes {
    public static final Icon Folder = EmptyIcon.create(16);
    public static final Icon Plugin = EmptyIcon.create(16);
    public static final Icon Unknown = EmptyIcon.create(16);
    public static final Icon HomeFolder = EmptyIcon.create(16);
    public static final Icon Desktop = EmptyIcon.create(16);
    public static final Icon Pluginobsolete = EmptyIcon.create(16);
  }

  public static final class Debugger {
    public static final Icon Db_muted_disabled_breakpoint = EmptyIcon.create(16);
    public static final Icon Db_muted_breakpoint = EmptyIcon.create(16);
    public static final Icon Db_exception_breakpoint = EmptyIcon.create(16);
    public static final Icon Console = EmptyIcon.create(16);
  }

  public static final class Ide {
    public static final Icon Readonly = EmptyIcon.create(16);
    public static final Icon Readwrite = EmptyIcon.create(16);
    public static final Icon FatalError = EmptyIcon.create(16);
  }

  public static final class Webreferences {
    public static final Icon Server = EmptyIcon.create(16);
  }

  public static final class General {
    public static final Icon Add = EmptyIcon.create(16);
    public static final Icon ChevronRight = EmptyIcon.create(16);
    public static final Icon ChevronDown = EmptyIcon.create(16);
    public static final Icon GreenCheckmark = EmptyIcon.create(16);
    public static final Icon LinkDropTriangle = EmptyIcon.create(16);
    public static final Icon Error = EmptyIcon.create(16);
    public static final Icon History = EmptyIcon.create(16);
    public static final Icon NotificationError = EmptyIcon.create(16);
    public static final Icon Warning = EmptyIcon.create(16);
    public static final Icon InspectionsOK = EmptyIcon.create(16);
    public static final Icon GearPlain = EmptyIcon.create(16);
    public static final Icon Information = EmptyIcon.create(16);
  }

  public static final class RunConfigurations {
    public static final Icon TestPassed = EmptyIcon.create(16);
    public static final Icon Wsl = EmptyIcon.create(16);
    public static final class TestState {
      public static final Icon Run_run = EmptyIcon.create(16);
    }
  }

  public static final class Run {
    public static final Icon ShowIgnored = EmptyIcon.create(16);
  }

  public static final class Actions {
    public static final Icon Checked = EmptyIcon.create(16);
    public static final Icon Restart = EmptyIcon.create(16);
    public static final Icon MenuSaveall = EmptyIcon.create(16);
    public static final Icon Download = EmptyIcon.create(16);
    public static final Icon Edit = EmptyIcon.create(16);
    public static final Icon Copy = EmptyIcon.create(16);
    public static final Icon Execute = EmptyIcon.create(16);
    public static final Icon FindAndShowNextMatches = EmptyIcon.create(16);
    public static final Icon FindAndShowPrevMatches = EmptyIcon.create(16);
    public static final Icon GC = EmptyIcon.create(16);
    public static final Icon StartDebugger = EmptyIcon.create(16);
    public static final Icon Upload = EmptyIcon.create(16);
    public static final Icon Refresh = EmptyIcon.create(16);
    public static final Icon RunAll = EmptyIcon.create(16);
    public static final Icon Suspend = EmptyIcon.create(16);
  }

  public static final class Toolwindows {
    public static final Icon ToolWindowDataView = EmptyIcon.create(16);
  }
}
