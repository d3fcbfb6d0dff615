// Stand-in for AndroidX view binding's runtime (androidx.databinding:viewbinding), which Maven
// Central does not serve: finds a bound view below the layout's root.
package android.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /** Returns the view with this id among the root's descendants, or null. */
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int index = 0; index < group.getChildCount(); index++) {
      T view = group.getChildAt(index).findViewById(id);
      if (view != null) {
        return view;
      }
    }
    return null;
  }
}
