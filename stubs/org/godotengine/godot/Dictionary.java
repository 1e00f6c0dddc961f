// Stand-in for the Godot engine's Dictionary: a plain map of the values a script reads.
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {}
