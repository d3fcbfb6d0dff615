// Stand-in for AndroidX view binding's runtime (androidx.databinding:viewbinding), which Maven
// Central does not serve: the one member the generated binding classes implement.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
