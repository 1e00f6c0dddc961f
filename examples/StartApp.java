import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cdn.AssetServer;
import cdn.Publisher;

import com.syvora.game.GodotApp;
import com.syvora.game.RuntimeGameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Serves a release of placeholder runtime files, starts the app in Robolectric and plays the
 * preparation script's part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    File served = Files.createTempDirectory("served").toFile();
    File runtime = Files.createTempDirectory("runtime").toFile();
    for (String name :
        new String[] {"Game.pck", "libdragonandmech_bridge.so", "libruffle_godot_extension.so",
            "Extra.pck"})
      Files.write(new File(runtime, name).toPath(), ("placeholder " + name).getBytes("UTF-8"));
    new Publisher(served, "https://localhost")
        .publish(runtime, "1.0.0.1", 1, "start", "android-1", "production", true, null);
    AssetServer server = new AssetServer(served, "127.0.0.1");
    try {
      play();
    } finally {
      server.stop();
    }
  }

  private void play() throws Exception {
    ActivityController<GodotApp> app =
        Robolectric.buildActivity(
                GodotApp.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup();
    Godot godot = app.get().getGodot();
    System.out.println("engine command line: " + godot.getCommandLine());
    godot.callPlugin("AndroidRuntimeBootstrap", "start", false);
    String phase = "";
    while (!phase.equals("launch") && !phase.equals("error")) {
      Map<?, ?> snapshot = (Map<?, ?>) godot.callPlugin("AndroidRuntimeBootstrap", "poll");
      if (!snapshot.isEmpty()) {
        System.out.println(snapshot);
        phase = (String) snapshot.get("phase");
      }
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent game = shadowOf(app.get()).getNextStartedActivity();
    if (game == null) return;
    System.out.println(
        "game command line: "
            + Arrays.toString(game.getStringArrayExtra("command_line_params")));
    Godot engine = Robolectric.buildActivity(RuntimeGameActivity.class, game).setup().get().getGodot();
    System.out.println("game engine started with: " + engine.getCommandLine());
  }
}
