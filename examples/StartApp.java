import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvora.game.GodotApp;
import com.syvora.game.RuntimeGameActivity;

import java.util.Arrays;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app in Robolectric and plays the preparation script's part. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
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
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      Map<?, ?> snapshot = (Map<?, ?>) godot.callPlugin("AndroidRuntimeBootstrap", "poll");
      if (snapshot.isEmpty()) continue;
      phase = (String) snapshot.get("phase");
      System.out.println(snapshot);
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
