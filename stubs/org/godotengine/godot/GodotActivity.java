// Stand-in for the Godot engine's host activity: it creates the engine, registers the host
// plugins under their names, starts the engine with the command line and reports the main loop.
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
  private Godot godot;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    godot = new Godot(this);
    for (GodotPlugin plugin : getHostPlugins(godot)) godot.plugins.put(plugin.getPluginName(), plugin);
    godot.start(getCommandLine());
    onGodotMainLoopStarted();
  }

  public List<String> getCommandLine() {
    String[] arguments = getIntent().getStringArrayExtra("command_line_params");
    return arguments == null ? new ArrayList<>() : Arrays.asList(arguments);
  }

  public Set<GodotPlugin> getHostPlugins(Godot godot) {
    return Collections.emptySet();
  }

  public Godot getGodot() {
    return godot;
  }

  public void onGodotMainLoopStarted() {}

  public int onNewGodotInstanceRequested(String[] arguments) {
    return 0;
  }

  public void onGodotRestartRequested(Godot godot) {}

  @Override
  public void onDestroy() {
    if (godot != null) for (GodotPlugin plugin : godot.plugins.values()) plugin.onMainDestroy();
    super.onDestroy();
  }
}
