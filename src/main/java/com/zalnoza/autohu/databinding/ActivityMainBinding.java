/*
 * Gives typed access to the twelve views of the activity_main layout: TextViews, three Buttons and
 * one plain View, under a LinearLayout root. inflate builds the tree and hands it to bind. bind
 * can also wrap a tree the caller already has. bind checks each required ID in a fixed order and
 * throws on the first one it cannot find. Any instance returned therefore has every field set, and
 * the fields are final, so a binding stays tied to the tree it was built from.
 */
package com.zalnoza.autohu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoza.autohu.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceSummary;

  @NonNull
  public final Button diagnosticsButton;

  @NonNull
  public final TextView languageText;

  @NonNull
  public final TextView lastAttemptText;

  @NonNull
  public final TextView mainLicenseHintText;

  @NonNull
  public final TextView mainTrialBadge;

  @NonNull
  public final Button settingsButton;

  /**
   * Held only as View, so anything beyond View methods needs a cast by the caller; the lookup in
   * bind accepts any view class under this ID.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusHintText;

  @NonNull
  public final TextView statusTitle;

  @NonNull
  public final Button tryConnectionButton;

  @NonNull
  public final TextView usbHostText;

  /**
   * Private, so instances come only from bind, which passes nothing until every lookup has
   * returned a non-null view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceSummary,
      @NonNull Button diagnosticsButton, @NonNull TextView languageText,
      @NonNull TextView lastAttemptText, @NonNull TextView mainLicenseHintText,
      @NonNull TextView mainTrialBadge, @NonNull Button settingsButton, @NonNull View statusDot,
      @NonNull TextView statusHintText, @NonNull TextView statusTitle,
      @NonNull Button tryConnectionButton, @NonNull TextView usbHostText) {
    this.rootView = rootView;
    this.deviceSummary = deviceSummary;
    this.diagnosticsButton = diagnosticsButton;
    this.languageText = languageText;
    this.lastAttemptText = lastAttemptText;
    this.mainLicenseHintText = mainLicenseHintText;
    this.mainTrialBadge = mainTrialBadge;
    this.settingsButton = settingsButton;
    this.statusDot = statusDot;
    this.statusHintText = statusHintText;
    this.statusTitle = statusTitle;
    this.tryConnectionButton = tryConnectionButton;
    this.usbHostText = usbHostText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is not attached and takes no layout parameters from a container;
    // the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is wanted, so the parent only supplies layout
    // parameters here; attaching is done below, and a null parent with attachToParent true throws
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and id is updated before each one, so on a break it still holds
    // the first missing ID; if deviceSummary and usbHostText were both absent, only deviceSummary
    // would be reported.
    missingId: {
      id = R.id.deviceSummary;
      TextView deviceSummary = ViewBindings.findChildViewById(rootView, id);
      if (deviceSummary == null) {
        break missingId;
      }

      id = R.id.diagnosticsButton;
      // findChildViewById is generic, so the expected class comes from the variable type; a view
      // with this ID but not a Button fails with ClassCastException instead of taking the
      // missing-view path.
      Button diagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsButton == null) {
        break missingId;
      }

      id = R.id.languageText;
      TextView languageText = ViewBindings.findChildViewById(rootView, id);
      if (languageText == null) {
        break missingId;
      }

      id = R.id.lastAttemptText;
      TextView lastAttemptText = ViewBindings.findChildViewById(rootView, id);
      if (lastAttemptText == null) {
        break missingId;
      }

      id = R.id.mainLicenseHintText;
      TextView mainLicenseHintText = ViewBindings.findChildViewById(rootView, id);
      if (mainLicenseHintText == null) {
        break missingId;
      }

      id = R.id.mainTrialBadge;
      TextView mainTrialBadge = ViewBindings.findChildViewById(rootView, id);
      if (mainTrialBadge == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.statusDot;
      // The lookup checks presence only, not visibility, so this and every other view must exist
      // in the tree even when it is hidden.
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusHintText;
      TextView statusHintText = ViewBindings.findChildViewById(rootView, id);
      if (statusHintText == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.tryConnectionButton;
      Button tryConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (tryConnectionButton == null) {
        break missingId;
      }

      id = R.id.usbHostText;
      TextView usbHostText = ViewBindings.findChildViewById(rootView, id);
      if (usbHostText == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails here with ClassCastException
      // after every child lookup has already succeeded.
      return new ActivityMainBinding((LinearLayout) rootView, deviceSummary, diagnosticsButton,
          languageText, lastAttemptText, mainLicenseHintText, mainTrialBadge, settingsButton,
          statusDot, statusHintText, statusTitle, tryConnectionButton, usbHostText);
    }
    // getResourceName gives the full name of the failing ID, such as package:id/statusTitle, so
    // the NullPointerException names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
