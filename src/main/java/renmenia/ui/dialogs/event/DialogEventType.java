/*
 * Dialog event kinds; Dialog.fireEvent hides the window after the handlers for either kind have
 * run.
 */
package renmenia.ui.dialogs.event;

public enum DialogEventType {
  OK,
  CANCEL;
}
