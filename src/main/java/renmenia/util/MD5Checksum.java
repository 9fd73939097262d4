/*
 * Computes a file's MD5 digest as lowercase hex inside a JavaFX Task on a new thread, and hands
 * the outcome to the callback on the FX application thread. The file is read in 8192-byte chunks.
 * A missing file succeeds with a null value, while failure or cancellation delivers null with a
 * wrapping exception.
 */
package renmenia.util;

import renmenia.util.callback.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

public class MD5Checksum {

  private static final int dataSize = 8192;

  public static void getChecksum(File file, Callback<String> callback) {

    final Task<String> task = new Task<String>() {

      @Override
      protected String call() throws Exception {

        if (file.exists()) {

          try (InputStream fis = new FileInputStream(file)) {

            byte[] buffer = new byte[dataSize];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int len = 0;

            double workDone = 0;
            double samplePeriod = 1000, lastWork = 0;
            MeanSet meanSet = new MeanSet();
            Date before = new Date();

            do {

              Date now = new Date();
              len = fis.read(buffer);
              if (len > 0) {
                complete.update(buffer, 0, len);
                workDone += len;
                // Adds a throughput sample at most once per samplePeriod milliseconds.
                if (now.getTime() > (before.getTime() + samplePeriod)) {
                  meanSet.add((workDone - lastWork) / samplePeriod);
                  lastWork = workDone;
                  before = new Date();
                }
              }
            } while (len != -1 && !isCancelled());

            byte[] b = complete.digest();

            String result = "";
            for (int i = 0; i < b.length; i++) {
              // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte
              // 0x0a gives 0a rather than a.
              result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }

            return result;
          }

        } else {
          return null;
        }
      }
    };

    // The listener is attached before the thread starts, so no state change is missed.
    // Platform.runLater needs the JavaFX toolkit to be running.
    task.stateProperty().addListener((observable, oldState, newState) -> {
      if (newState == Worker.State.SUCCEEDED) {
        Platform.runLater(() -> callback.call(task.getValue(), null));
      } else if (newState == Worker.State.CANCELLED || newState == Worker.State.FAILED) {
        Platform.runLater(() -> callback.call(null, new Exception("checksum task exception", task.getException())));
      }
    });

    //Run task
    new Thread(task).start();
  }
}
