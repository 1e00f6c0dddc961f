package com.syvora.game;

import static com.syvora.game.Harness.SERVED;
import static com.syvora.game.Harness.last;
import static com.syvora.game.Harness.launch;
import static com.syvora.game.Harness.outcome;
import static com.syvora.game.Harness.release;
import static com.syvora.game.Harness.run;
import static com.syvora.game.Harness.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cdn.AssetServer;
import cdn.Publisher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
  @Before
  public void serve() throws Exception {
    Harness.serve();
  }

  @Test
  public void startInstallsReleaseAndLaunchesGameOnIt() throws Exception {
    GodotApp app = start("1.0.0.1");
    File root = new File(app.getFilesDir(), "runtime").getCanonicalFile();
    File slot = new File(root, "slots/1.0.0.1");
    assertTrue(new File(slot, "Extra.pck").isFile());
    JSONObject state = Harness.state(app);
    assertEquals("1.0.0.1", state.getString("active"));
    Intent game = shadowOf(app).getNextStartedActivity();
    assertEquals(RuntimeGameActivity.class.getName(), game.getComponent().getClassName());
    assertArrayEquals(
        new String[] {
          "--main-pack", slot + "/Game.pck", "--", "--runtime-pack-dir=" + slot,
          "--runtime-ready-path=" + root + "/ready-" + state.getString("pending")
        },
        game.getStringArrayExtra("command_line_params"));
  }

  @Test
  public void pollReportsLatestPhaseOnceThenNothing() throws Exception {
    release("1.0.0.1", "android-1");
    GodotApp app = launch();
    List<Map<?, ?>> snapshots = run(app, "start", false);
    assertEquals("check", snapshots.get(0).get("phase"));
    assertEquals("launch", last(snapshots).get("phase"));
    assertTrue(last(snapshots).containsKey("done") && last(snapshots).containsKey("total"));
    assertTrue(((Map<?, ?>) app.getGodot().callPlugin("AndroidRuntimeBootstrap", "poll")).isEmpty());
  }

  @Test
  public void failureReportsCodeAndDiagnosticsAndStartWorksAgain() throws Exception {
    GodotApp app = launch();
    Map<?, ?> failure = last(run(app, "start", false));
    assertEquals("server_error", failure.get("error"));
    assertEquals("HTTP_404", failure.get("error_code"));
    assertTrue(((String) failure.get("diagnostics")).contains("stage=environment"));
    assertTrue(((String) failure.get("diagnostics")).contains("http_status=404"));
    assertEquals("", failure.get("installer_url"));
    release("1.0.0.1", "android-1");
    assertEquals("launch", last(run(app, "start", false)).get("phase"));
  }

  @Test
  public void runtimeForAnotherShellAsksForShellUpdate() throws Exception {
    release("1.0.0.1", "android-2");
    Map<?, ?> failure = last(run(launch(), "start", false));
    assertEquals("shell_update_required", failure.get("error"));
    assertEquals("https://localhost/releases/1.0.0.1/production/app.apk", failure.get("installer_url"));
  }

  @Test
  public void tamperedManifestIsRefused() throws Exception {
    JSONObject manifest = release("1.0.0.1", "android-1");
    String signature = manifest.getString("runtime_signature");
    manifest.put("runtime_signature", (signature.startsWith("0") ? "1" : "0") + signature.substring(1));
    Harness.PUBLISHER.writeManifest(manifest);
    assertEquals("SIGNATURE_MISMATCH", outcome("error_code"));
    File stored = new File(SERVED, "release-candidates/clients/r1.0.0.1-production.json");
    Files.write(stored.toPath(), " ".getBytes(), java.nio.file.StandardOpenOption.APPEND);
    assertEquals("MANIFEST_HASH_MISMATCH", outcome("error_code"));
  }

  @Test
  public void partialDownloadResumesWithRange() throws Exception {
    JSONObject file = new JSONObject(release("1.0.0.1", "android-1").getString("runtime_payload"))
        .getJSONObject("platforms").getJSONObject("android").getJSONArray("files").getJSONObject(0);
    File served = new File(SERVED, "runtime/1.0.0.1/" + file.getString("path"));
    byte[] data = Files.readAllBytes(served.toPath());
    GodotApp app = launch();
    File objects = new File(app.getFilesDir(), "runtime/objects");
    objects.mkdirs();
    String sha = file.getString("sha256");
    Files.write(new File(objects, sha + "." + sha + ".raw.part").toPath(),
        java.util.Arrays.copyOf(data, data.length / 2));
    // Only a resumed download gets the right bytes once the served first half is damaged.
    java.util.Arrays.fill(data, 0, data.length / 2, (byte) 'x');
    Files.write(served.toPath(), data);
    assertEquals("launch", last(run(app, "start", false)).get("phase"));
  }

  @Test
  public void filesComeFromSecondOriginWhenFirstFails() throws Exception {
    File second = new File("target/served-second");
    Harness.delete(second);
    new Publisher(SERVED, "https://127.0.0.2").publish(
        Harness.runtime("1"), "1.0.0.1", 1, "r1", "android-1", "production", false, null);
    second.mkdirs();
    assertTrue(new File(SERVED, "runtime").renameTo(new File(second, "runtime")));
    AssetServer server = new AssetServer(second, "127.0.0.2");
    try {
      GodotApp app = launch();
      assertEquals("launch", last(run(app, "start", false)).get("phase"));
      assertEquals("https://127.0.0.2", Harness.state(app).getString("last_good_origin"));
    } finally {
      server.stop();
    }
  }
}
