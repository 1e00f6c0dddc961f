package com.syvora.game;

import static com.syvora.game.Harness.last;
import static com.syvora.game.Harness.launch;
import static com.syvora.game.Harness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  @Test
  public void startWhileGameHoldsLockResumesGameTaskOrReportsIt() throws Exception {
    GodotApp app = launch();
    File lock = new File(app.getFilesDir(), "runtime/game.lock");
    lock.getParentFile().mkdirs();
    File holder = new File(Files.createTempDirectory("hold").toFile(), "Hold.java");
    Files.writeString(holder.toPath(), "class Hold { public static void main(String[] a)"
        + " throws Exception { new java.io.RandomAccessFile(a[0], \"rw\").getChannel().lock();"
        + " System.out.println(); System.in.read(); } }");
    java.lang.Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        holder.getPath(), lock.getPath()).start();
    try {
      new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
      assertEquals("GAME_ALREADY_RUNNING", last(run(app, "start", false)).get("error_code"));
      ActivityManager.AppTask task = ShadowAppTask.newInstance();
      ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
      info.numActivities = 1;
      info.baseActivity = new ComponentName(app, RuntimeGameActivity.class);
      shadowOf(task).setTaskInfo(info);
      shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
      run(app, "start", false);
      assertTrue(shadowOf(task).hasMovedToFront() && app.isFinishing());
    } finally {
      child.destroy();
    }
  }

  @Test
  public void gameActivityMarksStartAndReturnsToBootstrap() throws Exception {
    Harness.serve();
    GodotApp app = Harness.start("1.0.0.1");
    Intent intent = shadowOf(app).getNextStartedActivity();
    File root = new File(app.getFilesDir(), "runtime");
    RuntimeGameActivity game =
        Robolectric.buildActivity(RuntimeGameActivity.class, intent).setup().get();
    assertTrue(new File(root, "started-" + Harness.state(app).getString("pending")).isFile());
    assertThrows(OverlappingFileLockException.class,
        () -> new RandomAccessFile(new File(root, "game.lock"), "rw").getChannel().tryLock());
    assertEquals(Arrays.asList(intent.getStringArrayExtra("command_line_params")),
        game.getGodot().getCommandLine());
    assertEquals(664, game.onNewGodotInstanceRequested(new String[0]));
    game.onGodotRestartRequested(game.getGodot());
    for (int request = 0; request < 2; request++)
      assertEquals(GodotApp.class.getName(),
          shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    String id = UUID.randomUUID().toString();
    File outside = Files.createTempDirectory("outside").toFile();
    Robolectric.buildActivity(RuntimeGameActivity.class, new Intent().putExtra(
        "command_line_params", new String[] {"--runtime-ready-path=" + outside + "/ready-" + id}))
        .setup();
    assertFalse(new File(root, "started-" + id).exists());
  }
}
