/*
 * Base pane for dialogs that keeps a handler list for each DialogEventType and runs the handlers
 * on demand. For OK and CANCEL it then closes the window holding the dialog.
 */
package renmenia.ui.dialogs;

import renmenia.ui.dialogs.event.DialogEventHandler;
import renmenia.ui.dialogs.event.DialogEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.BorderPane;

public class Dialog extends BorderPane {

  private Map<DialogEventType, List<DialogEventHandler>> listeners;

  public Dialog() {
    // Every enum value gets an empty list up front, so listeners.get never returns null in the
    // methods below.
    listeners = new HashMap<>();
    for (DialogEventType eventType : DialogEventType.values()) {
      listeners.put(eventType, new ArrayList<>());
    }
  }

  /**
   * Handlers run in registration order before the window is hidden. The dialog must be in a scene
   * with a window when OK or CANCEL fires. Handlers must not add or remove handlers of the same
   * type during the loop, because the list is iterated directly.
   */
  public void fireEvent(DialogEventType eventType) {
    for (DialogEventHandler eventHandler : listeners.get(eventType)) {
      eventHandler.onEvent(this);
    }

    switch (eventType) {
      case OK:
      case CANCEL:
        getScene().getWindow().hide();
        break;
      default:
        break;
    }
  }

  /**
   * Adding the same handler twice makes it run twice; removing drops only the first equal entry.
   */
  public void addCustomEventHandler(DialogEventType eventType, DialogEventHandler eventHandler) {
    listeners.get(eventType).add(eventHandler);
  }

  public void removeCustomEventHandler(DialogEventType eventType, DialogEventHandler eventHandler) {
    listeners.get(eventType).remove(eventHandler);
  }
}
