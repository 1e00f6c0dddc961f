/*
 * Acts as the launcher-side Godot activity. It boots the engine with the preparation pack as its
 * main pack and registers RuntimeBootstrapPlugin. Once the runtime is prepared, or a game is found
 * already running, the plugin calls back into launchGame or resumeRunningGame on the UI thread.
 * launchGame hands the prepared pack and ready-file paths to RuntimeGameActivity through the
 * command_line_params extra and removes this task. Window appearance is reapplied on resume and
 * again once the engine main loop starts.
 */
package com.syvora.game;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;

/** Bootstrap activity: prepares the runtime and launches the game activity. */
public final class GodotApp extends GodotActivity {
  private static final String TAG = "RuntimeBootstrap";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The splash screen is installed before super.onCreate so the splash theme is swapped out
    // before the engine builds its views.
    SplashScreen.installSplashScreen(this);
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public List<String> getCommandLine() {
    // Copies the engine's default arguments and appends a main-pack override, so this activity
    // always runs the bundled preparation pack.
    List<String> arguments = new ArrayList<>(super.getCommandLine());
    arguments.add("--main-pack");
    arguments.add("res://preparation.pck");
    return arguments;
  }

  @Override
  public Set<GodotPlugin> getHostPlugins(Godot godot) {
    // One host plugin per engine instance; the plugin gets the same Godot object and reaches this
    // activity through getActivity.
    return Collections.singleton(new RuntimeBootstrapPlugin(godot));
  }

  @Override
  public void onResume() {
    super.onResume();
    updateWindowAppearance();
  }

  @Override
  public void onGodotMainLoopStarted() {
    super.onGodotMainLoopStarted();
    // The engine callback is posted to the UI thread because window changes must happen there.
    runOnUiThread(this::updateWindowAppearance);
  }

  private void updateWindowAppearance() {
    Godot godot = getGodot();
    // getGodot can be null before the engine exists, for example on an early onResume; then
    // nothing is changed. Each flag is re-applied with the engine's own current state, not
    // switched.
    if (godot != null) {
      godot.enableImmersiveMode(godot.isInImmersiveMode(), true);
      godot.enableEdgeToEdge(godot.isInEdgeToEdgeMode(), true);
      godot.setSystemBarsAppearance();
    }
  }

  /**
   * The game receives its main pack, then, after the -- separator, the pack's directory and the
   * ready-file path as user arguments. For example, a pack at runtime/v2/game.pck gives
   * --runtime-pack-dir=runtime/v2 (as an absolute path).
   */
  void launchGame(RuntimeStore.Launch launch) {
    Intent intent = new Intent(this, RuntimeGameActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(
        "command_line_params",
        new String[] {
          "--main-pack", launch.pack,
          "--",
          "--runtime-pack-dir=" + new File(launch.pack).getParent(),
          "--runtime-ready-path=" + launch.ready
        });
    startActivity(intent);
    // NEW_TASK plus finishAndRemoveTask puts the game in its own task and drops the bootstrap task
    // from recents.
    finishAndRemoveTask();
  }

  /**
   * Scans this app's tasks for one whose base or top activity is RuntimeGameActivity. On a match
   * it brings that task forward, closes the bootstrap task and returns true. It returns false when
   * there is no ActivityManager or no such task, so the caller reports GAME_ALREADY_RUNNING.
   */
  boolean resumeRunningGame() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) return false;
    ComponentName game = new ComponentName(this, RuntimeGameActivity.class);
    for (ActivityManager.AppTask task : manager.getAppTasks()) {
      try {
        ActivityManager.RecentTaskInfo info = task.getTaskInfo();
        if (info.numActivities > 0
            && (game.equals(info.baseActivity) || game.equals(info.topActivity))) {
          task.moveToFront();
          Log.i(TAG, "Resumed running game task");
          finishAndRemoveTask();
          return true;
        }
      } catch (RuntimeException error) {
        // A task whose info cannot be read is logged and skipped, and the scan goes on.
        Log.w(TAG, "Unable to resume game task", error);
      }
    }
    return false;
  }
}
