/*
 * Runs runtime preparation on one background thread and exposes its progress to the preparation
 * scripts through a poll-based snapshot. start or repair launches RuntimeStore.prepare, with at
 * most one run at a time. Progress phases from here and from the store replace the snapshot, and a
 * successful run hands the Launch to the GodotApp host on the UI thread. A failure is classified
 * into a reason and code, written with a diagnostics text into the snapshot, and clears the
 * running flag so a later start or repair can try again. Once onMainDestroy sets closed, no launch
 * or failure is published.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/** Prepares runtime files before any game Activity becomes visible. */
public final class RuntimeBootstrapPlugin extends GodotPlugin {
  /**
   * Work that needs the bootstrap activity itself, run on its UI thread by onHost.
   */
  private interface HostAction {
    void run(GodotApp activity);
  }

  /**
   * A single thread keeps preparation runs one after another; shutdownNow in onMainDestroy
   * interrupts a run in progress.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set when a run starts and cleared only by fail, so after a successful run further start or
   * repair calls are ignored.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  private volatile boolean closed;
  /**
   * Recreated for each run and read by diagnostics from whichever thread calls fail, hence
   * volatile. Null means the failure came before the store existed.
   */
  private volatile RuntimeStore store;
  /**
   * Latest state for poll, guarded by this object's monitor; an empty Dictionary means nothing new
   * since the last poll.
   */
  private Dictionary snapshot = new Dictionary();

  public RuntimeBootstrapPlugin(Godot godot) {
    super(godot);
  }

  @Override
  public String getPluginName() {
    return "AndroidRuntimeBootstrap";
  }

  @UsedByGodot
  public void start(boolean ignored) {
    startInternal(/* allowRepair= */ false);
  }

  @UsedByGodot
  public void repair() {
    startInternal(/* allowRepair= */ true);
  }

  @UsedByGodot
  public void set_locale(String languageCode) {}

  /**
   * closed is checked first, then compareAndSet claims the single run slot. store is cleared so a
   * new failure's diagnostics never describe the previous run's store.
   */
  private void startInternal(boolean allowRepair) {
    if (closed) return;
    if (!running.compareAndSet(false, true)) return;
    store = null;
    // Published synchronously, so a poll right after the call already sees the check phase.
    report("check", 0, 0);
    worker.execute(
        () -> {
          try {
            store = new RuntimeStore(getContext());
            // Repair runs before prepare, and prepare also receives allowRepair, so the install
            // phase appears ahead of any store progress.
            if (allowRepair) {
              report("install", 0, 0);
              store.repair();
            }
            RuntimeStore.Launch launch = store.prepare(this::report, allowRepair);
            // If the plugin was destroyed while preparing, the launch is dropped silently.
            if (closed) return;
            report("launch", 0, 0);
            onHost(host -> host.launchGame(launch));
          } catch (Exception error) {
            if (closed) return;
            Log.e("RuntimeBootstrap", "Unable to prepare runtime", error);
            // When the store reports a running game, the plugin tries to bring that game's task
            // forward. GAME_ALREADY_RUNNING is shown only if no such task is found.
            if (error instanceof RuntimeStore.GameAlreadyRunning) {
              onHost(
                  host -> {
                    if (!host.resumeRunningGame())
                      fail("startup_error", "GAME_ALREADY_RUNNING", "", error);
                  });
            } else if (error instanceof RuntimeStore.ShellUpdateRequired) {
              // Passes the installer URL from the exception into the snapshot for the scripts.
              fail(
                  "shell_update_required",
                  "SHELL_UPDATE_REQUIRED",
                  ((RuntimeStore.ShellUpdateRequired) error).installerUrl,
                  error);
            } else {
              // Anything else goes through classify. For example, a bare UnknownHostException that
              // is not already a RuntimeFailure ends up as STORAGE_IO with install_error.
              RuntimeFailure failure = RuntimeFailure.classify(error);
              fail(failure.reason, failure.code, "", error);
            }
          }
        });
  }

  /**
   * Does nothing when no activity is attached or the plugin is closed. It checks again on the UI
   * thread because the activity may finish between posting and running. A RuntimeException from
   * the action is reported as GAME_LAUNCH_FAILED.
   */
  private void onHost(HostAction action) {
    Activity activity = getActivity();
    if (activity == null || closed) return;
    activity.runOnUiThread(
        () -> {
          if (closed || activity.isFinishing() || activity.isDestroyed()) return;
          try {
            action.run((GodotApp) activity);
          } catch (RuntimeException error) {
            Log.e("RuntimeBootstrap", "Unable to open game", error);
            fail("startup_error", "GAME_LAUNCH_FAILED", "", error);
          }
        });
  }

  /**
   * Replaces the snapshot rather than changing it, so a Dictionary already returned by poll is
   * never altered afterwards. Called directly and through prepare's progress callback.
   */
  private synchronized void report(String phase, long done, long total) {
    Dictionary next = new Dictionary();
    next.put("phase", phase);
    next.put("done", done);
    next.put("total", total);
    snapshot = next;
  }

  /**
   * Starts from a fresh error phase and then adds the error fields. Because report and fail share
   * the monitor, poll sees either the old state or the complete error entry.
   */
  private synchronized void fail(
      String reason, String code, String installerUrl, Throwable cause) {
    if (closed) return;
    report("error", 0, 0);
    snapshot.put("error", reason);
    snapshot.put("error_code", code);
    snapshot.put("diagnostics", diagnostics(code, cause));
    snapshot.put("installer_url", installerUrl);
    running.set(false);
  }

  /**
   * Builds plain key=value lines: UTC time, code, API level, app version and build, and the
   * store's stage details or stage=initialize. It then adds the HTTP status when nonzero, up to
   * eight cause class names from the outermost inward, and the code of each suppressed exception.
   */
  private String diagnostics(String code, Throwable cause) {
    StringBuilder text =
        new StringBuilder("Dragon & Mech Android startup\ntime_utc=");
    SimpleDateFormat time =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    time.setTimeZone(TimeZone.getTimeZone("UTC"));
    text.append(time.format(new Date())).append("\ncode=").append(code);
    text.append("\nandroid_api=").append(Build.VERSION.SDK_INT);
    try {
      PackageInfo packageInfo =
          getContext()
              .getPackageManager()
              .getPackageInfo(getContext().getPackageName(), 0);
      text.append("\napp_version=").append(packageInfo.versionName);
      // getLongVersionCode exists from API 28; older devices fall back to the int versionCode.
      text.append("\napp_build=")
          .append(
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                  ? packageInfo.getLongVersionCode()
                  : packageInfo.versionCode);
    } catch (Exception ignored) {
      // A failed package lookup only shortens the report; the remaining lines are still written.
      text.append("\napp_version=unavailable");
    }
    RuntimeFailure failure = RuntimeFailure.classify(cause);
    RuntimeStore activeStore = store;
    if (activeStore != null) text.append('\n').append(activeStore.diagnostics(failure));
    else text.append("\nstage=initialize");
    if (failure.httpStatus != 0) text.append("\nhttp_status=").append(failure.httpStatus);
    // depth++ < 8 stops after eight causes, which also ends the loop if a cause chain loops back
    // on itself.
    int depth = 0;
    for (Throwable current = cause; current != null && depth++ < 8; current = current.getCause())
      text.append("\ncause=").append(current.getClass().getSimpleName());
    for (Throwable suppressed : cause.getSuppressed())
      text.append("\nprior_code=").append(RuntimeFailure.classify(suppressed).code);
    return text.toString();
  }

  @UsedByGodot
  public synchronized Dictionary poll() {
    Dictionary current = snapshot;
    snapshot = new Dictionary();
    return current;
  }

  @Override
  public void onMainDestroy() {
    closed = true;
    worker.shutdownNow();
  }
}
