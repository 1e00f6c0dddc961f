// Stand-in for the Godot engine's plugin base class: the members this app calls.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
  private final Godot godot;

  public GodotPlugin(Godot godot) {
    this.godot = godot;
  }

  public abstract String getPluginName();

  public Activity getActivity() {
    return godot.getActivity();
  }

  public Context getContext() {
    return godot.getActivity();
  }

  public void onMainDestroy() {}
}
