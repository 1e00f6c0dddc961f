// Stand-in for the Godot engine: it records the command line it was started with and the
// window modes, and lets whatever plays the engine's script call a registered plugin's
// @UsedByGodot methods by the plugin's name. No engine runs.
package org.godotengine.godot;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
  private final Activity activity;
  final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
  private List<String> commandLine;
  private boolean immersive;
  private boolean edgeToEdge;

  Godot(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  void start(List<String> arguments) {
    commandLine = new ArrayList<>(arguments);
  }

  /** The command line the engine was started with, or null before the start. */
  public List<String> getCommandLine() {
    return commandLine;
  }

  /** The script bridge: calls a registered plugin's @UsedByGodot method. */
  public Object callPlugin(String pluginName, String method, Object... arguments)
      throws Exception {
    GodotPlugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
    for (Method candidate : plugin.getClass().getMethods())
      if (candidate.getName().equals(method)
          && candidate.isAnnotationPresent(UsedByGodot.class)
          && candidate.getParameterCount() == arguments.length)
        return candidate.invoke(plugin, arguments);
    throw new NoSuchMethodException(pluginName + "." + method);
  }

  public void enableImmersiveMode(boolean enabled, boolean override) {
    immersive = enabled;
  }

  public boolean isInImmersiveMode() {
    return immersive;
  }

  public void enableEdgeToEdge(boolean enabled, boolean override) {
    edgeToEdge = enabled;
  }

  public boolean isInEdgeToEdgeMode() {
    return edgeToEdge;
  }

  public void setSystemBarsAppearance() {}
}
