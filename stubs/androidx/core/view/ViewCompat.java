// Stand-in for androidx.core's ViewCompat (not served by the registries here): only the members
// this module calls, each handed to the framework's View insets and insets-animation calls.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import java.util.ArrayList;
import java.util.List;

public class ViewCompat {
  private ViewCompat() {
  }

  public static void setOnApplyWindowInsetsListener(
      View view, final OnApplyWindowInsetsListener listener) {
    // A null listener is wrapped here and fails only when insets arrive, unlike androidx, which
    // clears the listener.
    view.setOnApplyWindowInsetsListener(
        (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
  }

  public static WindowInsetsCompat getRootWindowInsets(View view) {
    WindowInsets insets = view.getRootWindowInsets();
    return insets == null ? null : new WindowInsetsCompat(insets);
  }

  public static void setWindowInsetsAnimationCallback(
      View view, final WindowInsetsAnimationCompat.Callback callback) {
    // A null callback throws at once on getDispatchMode, unlike androidx, which clears the
    // callback.
    view.setWindowInsetsAnimationCallback(
        new WindowInsetsAnimation.Callback(callback.getDispatchMode()) {
          @Override
          public void onPrepare(WindowInsetsAnimation animation) {
            callback.onPrepare(new WindowInsetsAnimationCompat(animation));
          }

          @Override
          public void onEnd(WindowInsetsAnimation animation) {
            callback.onEnd(new WindowInsetsAnimationCompat(animation));
          }

          @Override
          public WindowInsets onProgress(
              WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
            List<WindowInsetsAnimationCompat> running = new ArrayList<>(runningAnimations.size());
            for (WindowInsetsAnimation animation : runningAnimations) {
              running.add(new WindowInsetsAnimationCompat(animation));
            }
            return callback.onProgress(new WindowInsetsCompat(insets), running).toWindowInsets();
          }
        });
  }
}
