/*
 * Runs the prepared game pack in its own Godot activity while holding a file lock on
 * runtime/game.lock for the life of the process. Before the engine starts, it takes the lock and
 * writes a synced started- marker for each accepted --runtime-ready-path argument. Any error in
 * those steps kills the process. A restored instance without the lock, and any engine restart or
 * new-instance request, start GodotApp and then end the process.
 */
package com.syvora.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;

/** Game activity; restart and new-instance requests return to the bootstrap activity. */
public final class RuntimeGameActivity extends GodotActivity {
  private static final String TAG = "RuntimeGame";
  /**
   * Static so the lock carries over when the activity is recreated in the same process; in a fresh
   * process it starts out null.
   */
  private static RandomAccessFile lockFile;
  private static FileLock gameLock;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A saved state with no lock means a new process is restoring the activity without the lock,
    // so the game restarts through GodotApp.
    if (savedInstanceState != null && gameLock == null) {
      returnToBootstrap();
      return;
    }
    try {
      File root = new File(getFilesDir(), "runtime");
      if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Missing runtime directory");
      // Reuses a lock taken by an earlier instance in this process; tryLock returns null while
      // another process holds it.
      if (gameLock == null) {
        lockFile = new RandomAccessFile(new File(root, "game.lock"), "rw");
        gameLock = lockFile.getChannel().tryLock();
      }
      if (gameLock == null) throw new IOException("Game already running");
      String[] arguments = getIntent().getStringArrayExtra("command_line_params");
      if (arguments != null)
        for (String argument : arguments) {
          // Accepts only a file directly inside runtime named ready- plus 36 hex digits or dashes.
          // For example, runtime/ready-<id> produces runtime/started-<id>, while a path in another
          // directory is skipped.
          if (!argument.startsWith("--runtime-ready-path=")) continue;
          File ready = new File(argument.substring("--runtime-ready-path=".length()));
          if (!ready.getParentFile().getCanonicalFile().equals(root.getCanonicalFile())
              || !ready.getName().matches("ready-[0-9a-f-]{36}")) continue;
          try (FileOutputStream started =
              new FileOutputStream(new File(root, ready.getName().replace("ready-", "started-")))) {
            // One byte plus an fsync makes the marker durable before the engine starts.
            started.write(1);
            started.getFD().sync();
          }
        }
    } catch (Exception error) {
      // An error in these steps kills the process instead of starting the engine.
      Log.e(TAG, "Unable to start selected runtime", error);
      android.os.Process.killProcess(android.os.Process.myPid());
      return;
    }
    // Splash and edge-to-edge are set only after the checks pass, just before super.onCreate.
    SplashScreen.installSplashScreen(this);
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateWindowAppearance.run();
  }

  @Override
  public void onGodotMainLoopStarted() {
    super.onGodotMainLoopStarted();
    Log.i(TAG, "Game main loop started");
    runOnUiThread(updateWindowAppearance);
  }

  @Override
  public int onNewGodotInstanceRequested(String[] arguments) {
    // Instead of a second engine instance, the whole process goes back to preparation.
    returnToBootstrap();
    return 664;
  }

  @Override
  public void onGodotRestartRequested(Godot godot) {
    returnToBootstrap();
  }

  /**
   * A single Runnable that onResume runs directly and onGodotMainLoopStarted posts; a null engine
   * means it is not created yet.
   */
  private final Runnable updateWindowAppearance = () -> {
    Godot godot = getGodot();
    if (godot != null) {
      godot.enableImmersiveMode(godot.isInImmersiveMode(), true);
      godot.enableEdgeToEdge(godot.isInEdgeToEdgeMode(), true);
      godot.setSystemBarsAppearance();
    }
  };

  private void returnToBootstrap() {
    // Posted to the UI thread because engine requests may arrive on other threads. Killing the
    // process right after startActivity also frees the game lock for the next game activity.
    runOnUiThread(
        () -> {
          startActivity(new Intent(this, GodotApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          android.os.Process.killProcess(android.os.Process.myPid());
        });
  }
}
