// Stand-in for androidx.core's WindowInsetsAnimationCompat (not served by the registries here):
// only the members this module calls, read from the framework's android.view.WindowInsetsAnimation;
// ViewCompat.setWindowInsetsAnimationCallback hands the Callback to the framework.
package androidx.core.view;

import android.view.WindowInsetsAnimation;
import java.util.List;

public class WindowInsetsAnimationCompat {
  private final WindowInsetsAnimation animation;

  WindowInsetsAnimationCompat(WindowInsetsAnimation animation) {
    this.animation = animation;
  }

  public int getTypeMask() {
    return animation.getTypeMask();
  }

  public abstract static class Callback {
    public static final int DISPATCH_MODE_CONTINUE_ON_SUBTREE =
        WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE;

    private final int dispatchMode;

    public Callback(int dispatchMode) {
      this.dispatchMode = dispatchMode;
    }

    public final int getDispatchMode() {
      return dispatchMode;
    }

    public void onPrepare(WindowInsetsAnimationCompat animation) {
    }

    public void onEnd(WindowInsetsAnimationCompat animation) {
    }

    public abstract WindowInsetsCompat onProgress(
        WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations);
  }
}
