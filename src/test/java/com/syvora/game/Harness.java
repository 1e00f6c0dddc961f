package com.syvora.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cdn.AssetServer;
import cdn.Publisher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Plays the engine's part for the tests: serves releases, launches GodotApp, runs the plugin. */
final class Harness {
  static final File SERVED = new File("target/served");
  static final Publisher PUBLISHER = new Publisher(SERVED, "https://localhost");
  private static AssetServer server;

  /** Starts the asset server once and empties its folder. */
  static void serve() throws Exception {
    if (server == null) server = new AssetServer(SERVED, "127.0.0.1");
    delete(SERVED);
    SERVED.mkdirs();
  }

  static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }

  /** Placeholder runtime files whose content depends on the tag. */
  static File runtime(String tag) throws Exception {
    File folder = Files.createTempDirectory("runtime").toFile();
    for (String name :
        new String[] {"Game.pck", "libdragonandmech_bridge.so", "libruffle_godot_extension.so",
            "Extra.pck"})
      Files.write(new File(folder, name).toPath(), (name + tag).repeat(4000).getBytes("UTF-8"));
    return folder;
  }

  static JSONObject release(String version, String shell) throws Exception {
    return release(version, shell, false, null);
  }

  static JSONObject release(String version, String shell, boolean zstd, String deltaFrom)
      throws Exception {
    return PUBLISHER.publish(
        runtime(version), version, 1, "r" + version, shell, "production", zstd, deltaFrom);
  }

  /** Publishes the version, launches GodotApp and runs start on it. */
  static GodotApp start(String version) throws Exception {
    release(version, "android-1");
    GodotApp app = launch();
    run(app, "start", false);
    return app;
  }

  /** Writes the marker ("ready-" or "started-") of the game that app launched, as it would. */
  static void mark(GodotApp app, String kind) throws Exception {
    String[] arguments =
        shadowOf(app).peekNextStartedActivity().getStringArrayExtra("command_line_params");
    File ready = new File(arguments[4].substring("--runtime-ready-path=".length()));
    new File(ready.getParentFile(), ready.getName().replace("ready-", kind)).createNewFile();
  }

  static GodotApp launch() {
    return Robolectric.buildActivity(GodotApp.class, new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  /** Calls the plugin method and polls until the app finishes or reports an error. */
  static List<Map<?, ?>> run(GodotApp app, String method, Object... arguments) throws Exception {
    app.getGodot().callPlugin("AndroidRuntimeBootstrap", method, arguments);
    List<Map<?, ?>> snapshots = new ArrayList<>();
    for (int step = 0; step < 600; step++) {
      Map<?, ?> snapshot = (Map<?, ?>) app.getGodot().callPlugin("AndroidRuntimeBootstrap", "poll");
      if (!snapshot.isEmpty()) snapshots.add(snapshot);
      if ("error".equals(snapshot.get("phase")) || app.isFinishing()) return snapshots;
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    fail("No launch: " + snapshots);
    return snapshots;
  }

  /** Launches GodotApp, runs start and returns the key of the last snapshot. */
  static Object outcome(String key) throws Exception {
    return last(run(launch(), "start", false)).get(key);
  }

  static Map<?, ?> last(List<Map<?, ?>> snapshots) {
    return snapshots.get(snapshots.size() - 1);
  }

  static JSONObject state(GodotApp app) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(
        new File(app.getFilesDir(), "runtime/state.json").toPath()), "UTF-8"));
  }
}
