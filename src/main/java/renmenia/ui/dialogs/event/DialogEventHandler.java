/*
 * Callback that a Dialog calls with itself as the source; Dialog.fireEvent passes no extra
 * arguments.
 */
package renmenia.ui.dialogs.event;

import javafx.scene.Node;

public interface DialogEventHandler {

  void onEvent(Node source, Object... args);

}
