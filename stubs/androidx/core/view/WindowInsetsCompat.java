// Stand-in for androidx.core's WindowInsetsCompat (not served by the registries here): only the
// members this module calls, each read from the framework's android.view.WindowInsets.
package androidx.core.view;

import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class WindowInsetsCompat {
  private final WindowInsets insets;

  WindowInsetsCompat(WindowInsets insets) {
    this.insets = insets;
  }

  WindowInsets toWindowInsets() {
    return insets;
  }

  public Insets getInsets(int typeMask) {
    return insets.getInsets(typeMask);
  }

  public boolean isVisible(int typeMask) {
    return insets.isVisible(typeMask);
  }

  public DisplayCutout getDisplayCutout() {
    return insets.getDisplayCutout();
  }

  public static final class Type {
    private Type() {
    }

    public static int ime() {
      return WindowInsets.Type.ime();
    }

    public static int systemBars() {
      return WindowInsets.Type.systemBars();
    }
  }
}
