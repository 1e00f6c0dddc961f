package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
