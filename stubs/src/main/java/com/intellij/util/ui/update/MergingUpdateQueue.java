// Stand-in for the host's merging queue: updates wait for the merging time span; an update replaces a waiting one with the same identity.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MergingUpdateQueue implements Disposable {
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "MergingUpdateQueue");
    t.setDaemon(true);
    return t;
  });

  private final String name;
  private final int mergingTimeSpan;
  private final boolean onUiThread;
  private final Map<Object, Update> pending = new LinkedHashMap<>();
  private boolean active;
  private boolean restartTimerOnAdd;
  private ScheduledFuture<?> flush;

  /**
   * The modality and activation components are ignored here; the host's queue uses the activation
   * component to activate itself while that component is showing and to suspend while it is
   * hidden.
   */
  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent,
                            Disposable parent, JComponent activationComponent, Alarm.ThreadToUse thread) {
    this.name = name;
    this.mergingTimeSpan = mergingTimeSpan;
    this.active = isActive;
    this.onUiThread = thread == Alarm.ThreadToUse.SWING_THREAD;
    if (parent != null) Disposer.register(parent, this);
  }

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent,
                            Disposable parent, JComponent activationComponent, boolean executeInDispatchThread) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, parent, activationComponent,
         executeInDispatchThread ? Alarm.ThreadToUse.SWING_THREAD : Alarm.ThreadToUse.POOLED_THREAD);
  }

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent, Disposable parent) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, parent, null, Alarm.ThreadToUse.SWING_THREAD);
  }

  public MergingUpdateQueue setRestartTimerOnAdd(boolean restart) { restartTimerOnAdd = restart; return this; }

  public synchronized void queue(Update update) {
    // An update only replaces a waiting one with an equal identity; the host's queue also lets
    // updates eat others and runs them in priority order.
    pending.put(update.getIdentity() == null ? update : update.getIdentity(), update);
    if (!active) return;
    if (flush != null && restartTimerOnAdd) flush.cancel(false);
    if (flush == null || flush.isDone() || restartTimerOnAdd) flush = TIMER.schedule(this::flush, mergingTimeSpan, TimeUnit.MILLISECONDS);
  }

  public void flush() {
    Update[] updates;
    synchronized (this) {
      updates = pending.values().toArray(new Update[0]);
      pending.clear();
    }
    for (Update u : updates) {
      if (onUiThread && !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(u);
      else u.run();
    }
  }

  public synchronized void activate() { active = true; if (!pending.isEmpty()) flush = TIMER.schedule(this::flush, mergingTimeSpan, TimeUnit.MILLISECONDS); }

  public synchronized void suspend() { active = false; }

  public synchronized void cancelAllUpdates() { pending.clear(); }

  public boolean isEmpty() { synchronized (this) { return pending.isEmpty(); } }

  @Override
  public synchronized void dispose() {
    active = false;
    pending.clear();
    if (flush != null) flush.cancel(false);
  }

  @Override
  public String toString() { return "MergingUpdateQueue(" + name + ")"; }
}
