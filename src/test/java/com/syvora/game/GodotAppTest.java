package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
  @Test
  public void launchStartsPreparationPackWithBootstrapPlugin() throws Exception {
    Intent intent = new Intent().putExtra("command_line_params", new String[] {"--verbose"});
    Godot godot = Robolectric.buildActivity(GodotApp.class, intent).setup().get().getGodot();
    assertEquals(
        Arrays.asList("--verbose", "--main-pack", "res://preparation.pck"),
        godot.getCommandLine());
    assertTrue(godot.callPlugin("AndroidRuntimeBootstrap", "poll") instanceof Dictionary);
  }

  @Test
  public void setLocaleIsAcceptedAndIgnored() throws Exception {
    Godot godot = Harness.launch().getGodot();
    godot.callPlugin("AndroidRuntimeBootstrap", "set_locale", "fr");
    assertTrue(((Map<?, ?>) godot.callPlugin("AndroidRuntimeBootstrap", "poll")).isEmpty());
  }

  @Test
  public void destroyedActivityIgnoresStart() throws Exception {
    ActivityController<GodotApp> app = Robolectric.buildActivity(GodotApp.class).setup();
    Godot godot = app.get().getGodot();
    app.destroy();
    godot.callPlugin("AndroidRuntimeBootstrap", "start", false);
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(((Map<?, ?>) godot.callPlugin("AndroidRuntimeBootstrap", "poll")).isEmpty());
  }
}
