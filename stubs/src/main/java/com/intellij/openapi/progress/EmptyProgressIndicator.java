// Stand-in for the host's progress indicator that shows nothing; it still tracks cancellation.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.ProgressIndicatorBase;

public class EmptyProgressIndicator extends ProgressIndicatorBase {
}
