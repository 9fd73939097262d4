/*
 * Writes a small file, asks MD5Checksum for its digest and compares it with the expected lowercase
 * hex. The result arrives through a callback, so a CompletableFuture carries it back to the test
 * thread and waits at most 10 seconds; JavaFX is started first.
 */
package renmenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import renmenia.FxTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5ChecksumTest {

  @Test
  void givesTheMd5OfAFileThroughTheCallback(@TempDir Path dir) throws Exception {
    FxTestSupport.startFx();
    File file = Files.writeString(dir.resolve("driver"), "hello").toFile();
    CompletableFuture<String> checksum = new CompletableFuture<>();
    MD5Checksum.getChecksum(file, (result, error) -> checksum.complete(result));
    assertEquals("5d41402abc4b2a76b9719d911017c592", checksum.get(10, TimeUnit.SECONDS));
  }
}
