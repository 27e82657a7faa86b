// Stand-in for androidx.core's OnApplyWindowInsetsListener (not served by the registries here):
// the single-method listener that ViewCompat.setOnApplyWindowInsetsListener takes.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
  WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
