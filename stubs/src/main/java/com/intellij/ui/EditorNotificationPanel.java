// Stand-in for the host's banner above an editor: a status, a text and action links.
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
  public enum Status { Info, Warning }

  private final FileEditor fileEditor;
  private final Status status;
  private final JLabel label = new JLabel();

  public EditorNotificationPanel(FileEditor fileEditor, Color background, Color borderColor, Status status) {
    super(new FlowLayout(FlowLayout.LEFT));
    this.fileEditor = fileEditor;
    this.status = status;
    if (background != null) setBackground(background);
    add(label);
  }

  public EditorNotificationPanel(Status status) { this(null, null, null, status); }

  public FileEditor getFileEditor() { return fileEditor; }
  public Status getStatus() { return status; }
  public String getText() { return label.getText(); }
  public void setText(String text) { label.setText(text); }

  /**
   * Only stored: this stub shows no close button, unlike the real panel, whose close icon runs the
   * action.
   */
  private Runnable closeAction;
  /** What the banner's close button does. */
  public void setCloseAction(Runnable action) { closeAction = action; }
  public Runnable getCloseAction() { return closeAction; }

  public JLabel createActionLabel(String text, Runnable action) {
    JLabel link = new JLabel(text);
    link.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) { action.run(); }
    });
    add(link);
    return link;
  }
}
