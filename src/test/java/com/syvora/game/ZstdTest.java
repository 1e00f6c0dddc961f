package com.syvora.game;

import static com.syvora.game.Harness.SERVED;
import static com.syvora.game.Harness.outcome;
import static com.syvora.game.Harness.release;
import static com.syvora.game.Harness.start;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZstdTest {
  @Before
  public void serve() throws Exception {
    Harness.serve();
  }

  private static List<String> installs() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RuntimeStore"))
      if (item.msg.startsWith("Materialized Game.pck")) messages.add(item.msg);
    return messages;
  }

  @Test
  public void releaseWithZstdInstallsThroughZstd() throws Exception {
    release("1.0.0.1", "android-1", true, null);
    assertEquals("launch", outcome("phase"));
    assertEquals(List.of("Materialized Game.pck via zstd"), installs());
  }

  @Test
  public void updateInstallsThroughDeltaAgainstInstalledSlot() throws Exception {
    start("1.0.0.1");
    release("1.0.0.2", "android-1", true, "1.0.0.1");
    assertEquals("launch", outcome("phase"));
    assertEquals(
        List.of("Materialized Game.pck via raw", "Materialized Game.pck via delta"), installs());
  }

  @Test
  public void damagedZstdFallsBackToRaw() throws Exception {
    release("1.0.0.1", "android-1", true, null);
    File compressed = new File(SERVED, "runtime/1.0.0.1/Game.pck.zst");
    Files.write(compressed.toPath(), new byte[(int) compressed.length()]);
    assertEquals("launch", outcome("phase"));
    assertEquals(List.of("Materialized Game.pck via raw"), installs());
  }
}
