package com.syvora.game;

import static com.syvora.game.Harness.PUBLISHER;
import static com.syvora.game.Harness.SERVED;
import static com.syvora.game.Harness.launch;
import static com.syvora.game.Harness.mark;
import static com.syvora.game.Harness.outcome;
import static com.syvora.game.Harness.release;
import static com.syvora.game.Harness.run;
import static com.syvora.game.Harness.start;
import static com.syvora.game.Harness.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
  @Before
  public void serve() throws Exception {
    Harness.serve();
  }

  @Test
  public void failedUpdateLaunchesConfirmedRuntimeAsStable() throws Exception {
    mark(start("1.0.0.1"), "ready-");
    release("1.0.0.2", "android-1");
    new File(SERVED, "runtime/1.0.0.2/Extra.pck").delete();
    GodotApp app = launch();
    run(app, "start", false);
    String[] arguments =
        shadowOf(app).getNextStartedActivity().getStringArrayExtra("command_line_params");
    assertTrue(arguments[1].endsWith("/slots/1.0.0.1/Game.pck"));
    assertTrue(arguments[4].endsWith("/ready-stable"));
  }

  @Test
  public void readyMarkerConfirmsTrialAndTwoUnconfirmedStartsRollBack() throws Exception {
    mark(start("1.0.0.1"), "ready-");
    GodotApp app = start("1.0.0.2");
    assertEquals("1.0.0.1", state(app).getString("good"));
    for (int failures = 0; failures < 2; failures++) {
      mark(app, "started-");
      app = launch();
      run(app, "start", false);
    }
    JSONObject state = state(app);
    assertEquals("1.0.0.2", state.getString("bad"));
    assertEquals("1.0.0.1", state.getString("active"));
  }

  @Test
  public void repairKeepsGoodAndPreviousAndInstallsAfresh() throws Exception {
    // The runtime dir is reached through a symlink, as the files dir is on a device.
    Files.createSymbolicLink(
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "runtime").toPath(),
        Files.createTempDirectory("data").toAbsolutePath());
    mark(start("1.0.0.1"), "ready-");
    mark(start("1.0.0.2"), "ready-");
    File slots = new File(start("1.0.0.3").getFilesDir(), "runtime/slots");
    new File(slots, "other").mkdirs();
    ShadowLog.clear();
    run(launch(), "repair");
    assertFalse(new File(slots, "other").exists());
    assertTrue(new File(slots, "1.0.0.1").isDirectory() && new File(slots, "1.0.0.2").isDirectory());
    // The dropped objects of 1.0.0.3 are downloaded again.
    assertEquals(4, ShadowLog.getLogsForTag("RuntimeStore").stream()
        .filter(item -> item.msg.startsWith("Materialized")).count());
  }

  @Test
  public void bundledFontsSeedTheCacheOrStopOnMismatch() throws Exception {
    byte[] font = Files.readAllBytes(new File("src/main/assets/Fonts.pck").toPath());
    File runtime = Harness.runtime("1");
    Files.write(new File(runtime, "Fonts.pck").toPath(), font);
    PUBLISHER.publish(runtime, "1.0.0.1", 1, "r1", "android-1", "production", false, null);
    new File(SERVED, "runtime/1.0.0.1/Fonts.pck").delete();
    assertEquals("launch", outcome("phase"));
    font[0] ^= 1;
    Files.write(new File(runtime, "Fonts.pck").toPath(), font);
    PUBLISHER.publish(runtime, "1.0.0.2", 1, "r2", "android-1", "production", false, null);
    assertEquals("BUNDLED_FONT_MISMATCH", outcome("error_code"));
  }
}
