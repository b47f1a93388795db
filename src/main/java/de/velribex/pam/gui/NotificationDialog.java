/*
 * Wraps a translated JOptionPane message box for a notification view model. The two factories
 * differ only in message type and title key. show displays the box and then acknowledges the view
 * model, and the blocking JOptionPane call means acknowledgement comes only after the user closes
 * the box.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.gui.view.tooling.ChildDialogs;
import de.velribex.pam.gui.view.tooling.DialogHandlers;
import de.velribex.pam.gui.viewmodels.NotificationVm;

import java.awt.Component;

import javax.swing.JOptionPane;

public final class NotificationDialog implements DialogHandlers.DialogWithCustomShow
{
  /**
   * Handler set built from the notification view model's child categories for this dialog class.
   */
  @ChildDialogs
  private static final DialogHandlers<NotificationDialog> DIALOG_HANDLERS =
    DialogHandlers.newBuilder(NotificationVm.CHILD_CATEGORIES, NotificationDialog.class)
      .build();

  /**
   * Error variant, titled with the translation of "Error".
   */
  public static NotificationDialog newErrorMessage(Component owner, String msg, NotificationVm<?> notificationVm, Translation translation)
  {
    return new NotificationDialog(notificationVm,
      () -> JOptionPane.showMessageDialog(owner, msg, translation.getText("Error"), JOptionPane.ERROR_MESSAGE));
  }

  /**
   * Wraps an information box with a translated "Information" title.
   */
  public static NotificationDialog newNotificationMessage(Component owner, String msg, NotificationVm<?> notificationVm, Translation translation)
  {
    return new NotificationDialog(notificationVm,
      () -> JOptionPane.showMessageDialog(owner, msg, translation.getText("Information"), JOptionPane.INFORMATION_MESSAGE));
  }

  private final NotificationVm<?> notificationVm;
  private final Runnable showMessage;

  private NotificationDialog(NotificationVm<?> notificationVm, Runnable showMessage)
  {
    this.notificationVm = notificationVm;
    this.showMessage = showMessage;
  }

  @Override
  public void show()
  {
    // If showing the box throws, acknowledge is not reached and the notification stays
    // unacknowledged.
    showMessage.run();
    notificationVm.acknowledge();
  }
}
