// Stand-in for androidx.core.splashscreen.SplashScreen: on Android 12 and later the platform's
// splash screen is kept and removed as soon as the activity draws; earlier versions show none.
package androidx.core.splashscreen;

import android.app.Activity;
import android.os.Build;

public final class SplashScreen {
  private SplashScreen() {}

  public static SplashScreen installSplashScreen(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      activity.getSplashScreen().setOnExitAnimationListener(view -> view.remove());
    return new SplashScreen();
  }
}
