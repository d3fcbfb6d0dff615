/*
 * Gives typed access to the five TextViews of the activity_diagnostics layout, all held under a
 * LinearLayout root. Both inflate overloads build the view tree and pass it to bind. A caller with
 * an existing tree calls bind directly. bind looks up every required ID and throws if any is
 * absent, so any instance it returns holds all five views.
 */
package com.zalnoza.autohu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoza.autohu.R;

public final class ActivityDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView copyBriefButton;

  @NonNull
  public final TextView copyFullButton;

  @NonNull
  public final TextView reportText;

  @NonNull
  public final TextView resetConnectionButton;

  private ActivityDiagnosticsBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull TextView copyBriefButton, @NonNull TextView copyFullButton,
      @NonNull TextView reportText, @NonNull TextView resetConnectionButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.copyBriefButton = copyBriefButton;
    this.copyFullButton = copyFullButton;
    this.reportText = reportText;
    this.resetConnectionButton = resetConnectionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached nowhere,
    // so the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater uses it only to build layout
    // parameters, and attaching happens on the next lines; with attachToParent true, a null parent
    // makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosticsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first missing view in
    // field order; if only copyBriefButton is absent, backButton is found and the break happens
    // with id equal to R.id.copyBriefButton.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.copyBriefButton;
      TextView copyBriefButton = ViewBindings.findChildViewById(rootView, id);
      if (copyBriefButton == null) {
        break missingId;
      }

      id = R.id.copyFullButton;
      TextView copyFullButton = ViewBindings.findChildViewById(rootView, id);
      if (copyFullButton == null) {
        break missingId;
      }

      id = R.id.reportText;
      TextView reportText = ViewBindings.findChildViewById(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      id = R.id.resetConnectionButton;
      TextView resetConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (resetConnectionButton == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here even when all five views were found.
      return new ActivityDiagnosticsBinding((LinearLayout) rootView, backButton, copyBriefButton,
          copyFullButton, reportText, resetConnectionButton);
    }
    // Only a break reaches this point, and getResourceName turns the numeric id into a readable
    // name, such as package:id/copyBriefButton, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
