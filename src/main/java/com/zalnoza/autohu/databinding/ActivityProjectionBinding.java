/*
 * Gives typed access to the seventeen views of the activity_projection layout under a FrameLayout
 * root. They include a SurfaceView, two LinearLayout containers, an EditText, an ImageView,
 * Buttons, TextViews and a plain View. The inflate overloads create the tree and pass it to bind.
 * bind can also wrap an existing tree. bind looks up each ID in a fixed order and throws on the
 * first one it cannot find, so a returned instance never has a null field. The binding keeps no
 * state beyond these final references.
 */
package com.zalnoza.autohu.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoza.autohu.R;

public final class ActivityProjectionBinding implements ViewBinding {
  /**
   * A FrameLayout root, unlike the LinearLayout roots of the other two layouts, so getRoot returns
   * a FrameLayout and bind casts to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView projectionDisconnectOverlay;

  @NonNull
  public final Button projectionLicenseButton;

  @NonNull
  public final Button projectionMenuButton;

  @NonNull
  public final Button projectionMenuCloseButton;

  /**
   * Looked up by its own ID like any leaf view; bind does not check what it contains.
   */
  @NonNull
  public final LinearLayout projectionQuickMenu;

  @NonNull
  public final Button projectionRecoverButton;

  @NonNull
  public final TextView projectionStatusText;

  /**
   * Typed as SurfaceView so callers can reach its surface holder without casting.
   */
  @NonNull
  public final SurfaceView projectionSurface;

  /**
   * Plain View; bind accepts any view class under this ID, and callers get only View methods
   * without a cast.
   */
  @NonNull
  public final View projectionTouchOverlay;

  @NonNull
  public final Button trialExpiredActivateButton;

  @NonNull
  public final TextView trialExpiredBodyText;

  @NonNull
  public final Button trialExpiredCloseButton;

  @NonNull
  public final TextView trialExpiredDeviceIdText;

  /**
   * Typed as EditText, so callers can read or set its editable text directly.
   */
  @NonNull
  public final EditText trialExpiredLicenseInput;

  @NonNull
  public final LinearLayout trialExpiredPanel;

  @NonNull
  public final ImageView trialExpiredQrImage;

  @NonNull
  public final TextView trialExpiredTitleText;

  /**
   * Private: bind is the only caller and passes the views in the same order as the fields, so an
   * added view must be added to the field list, this parameter list and the call in bind together.
   */
  private ActivityProjectionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView projectionDisconnectOverlay, @NonNull Button projectionLicenseButton,
      @NonNull Button projectionMenuButton, @NonNull Button projectionMenuCloseButton,
      @NonNull LinearLayout projectionQuickMenu, @NonNull Button projectionRecoverButton,
      @NonNull TextView projectionStatusText, @NonNull SurfaceView projectionSurface,
      @NonNull View projectionTouchOverlay, @NonNull Button trialExpiredActivateButton,
      @NonNull TextView trialExpiredBodyText, @NonNull Button trialExpiredCloseButton,
      @NonNull TextView trialExpiredDeviceIdText, @NonNull EditText trialExpiredLicenseInput,
      @NonNull LinearLayout trialExpiredPanel, @NonNull ImageView trialExpiredQrImage,
      @NonNull TextView trialExpiredTitleText) {
    this.rootView = rootView;
    this.projectionDisconnectOverlay = projectionDisconnectOverlay;
    this.projectionLicenseButton = projectionLicenseButton;
    this.projectionMenuButton = projectionMenuButton;
    this.projectionMenuCloseButton = projectionMenuCloseButton;
    this.projectionQuickMenu = projectionQuickMenu;
    this.projectionRecoverButton = projectionRecoverButton;
    this.projectionStatusText = projectionStatusText;
    this.projectionSurface = projectionSurface;
    this.projectionTouchOverlay = projectionTouchOverlay;
    this.trialExpiredActivateButton = trialExpiredActivateButton;
    this.trialExpiredBodyText = trialExpiredBodyText;
    this.trialExpiredCloseButton = trialExpiredCloseButton;
    this.trialExpiredDeviceIdText = trialExpiredDeviceIdText;
    this.trialExpiredLicenseInput = trialExpiredLicenseInput;
    this.trialExpiredPanel = trialExpiredPanel;
    this.trialExpiredQrImage = trialExpiredQrImage;
    this.trialExpiredTitleText = trialExpiredTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProjectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is neither attached nor given layout parameters from a
    // container; the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProjectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given with attachToRoot false only so the inflater can build layout
    // parameters; attaching happens next, and attachToParent true with a null parent throws
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.activity_projection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProjectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Seventeen lookups follow, each setting id first, so a break leaves id naming the first
    // missing view; if projectionMenuButton and trialExpiredPanel were both absent, the break
    // comes at projectionMenuButton and trialExpiredPanel is never looked up.
    missingId: {
      id = R.id.projectionDisconnectOverlay;
      TextView projectionDisconnectOverlay = ViewBindings.findChildViewById(rootView, id);
      if (projectionDisconnectOverlay == null) {
        break missingId;
      }

      id = R.id.projectionLicenseButton;
      Button projectionLicenseButton = ViewBindings.findChildViewById(rootView, id);
      if (projectionLicenseButton == null) {
        break missingId;
      }

      id = R.id.projectionMenuButton;
      Button projectionMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (projectionMenuButton == null) {
        break missingId;
      }

      id = R.id.projectionMenuCloseButton;
      Button projectionMenuCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (projectionMenuCloseButton == null) {
        break missingId;
      }

      id = R.id.projectionQuickMenu;
      // The variable's type decides the expected class, so a view with this ID that is not a
      // LinearLayout fails with ClassCastException rather than the missing-view path.
      LinearLayout projectionQuickMenu = ViewBindings.findChildViewById(rootView, id);
      if (projectionQuickMenu == null) {
        break missingId;
      }

      id = R.id.projectionRecoverButton;
      Button projectionRecoverButton = ViewBindings.findChildViewById(rootView, id);
      if (projectionRecoverButton == null) {
        break missingId;
      }

      id = R.id.projectionStatusText;
      TextView projectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (projectionStatusText == null) {
        break missingId;
      }

      id = R.id.projectionSurface;
      // Same rule: the view under this ID must be a SurfaceView or a subclass of it, or the
      // assignment throws.
      SurfaceView projectionSurface = ViewBindings.findChildViewById(rootView, id);
      if (projectionSurface == null) {
        break missingId;
      }

      id = R.id.projectionTouchOverlay;
      View projectionTouchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (projectionTouchOverlay == null) {
        break missingId;
      }

      id = R.id.trialExpiredActivateButton;
      Button trialExpiredActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredActivateButton == null) {
        break missingId;
      }

      id = R.id.trialExpiredBodyText;
      TextView trialExpiredBodyText = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredBodyText == null) {
        break missingId;
      }

      id = R.id.trialExpiredCloseButton;
      Button trialExpiredCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredCloseButton == null) {
        break missingId;
      }

      id = R.id.trialExpiredDeviceIdText;
      TextView trialExpiredDeviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredDeviceIdText == null) {
        break missingId;
      }

      id = R.id.trialExpiredLicenseInput;
      // Presence is all that is checked here, so the input must exist in the tree even if it
      // starts hidden.
      EditText trialExpiredLicenseInput = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredLicenseInput == null) {
        break missingId;
      }

      id = R.id.trialExpiredPanel;
      LinearLayout trialExpiredPanel = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredPanel == null) {
        break missingId;
      }

      id = R.id.trialExpiredQrImage;
      ImageView trialExpiredQrImage = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredQrImage == null) {
        break missingId;
      }

      id = R.id.trialExpiredTitleText;
      TextView trialExpiredTitleText = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiredTitleText == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here, after
      // all seventeen lookups have succeeded.
      return new ActivityProjectionBinding((FrameLayout) rootView, projectionDisconnectOverlay,
          projectionLicenseButton, projectionMenuButton, projectionMenuCloseButton,
          projectionQuickMenu, projectionRecoverButton, projectionStatusText, projectionSurface,
          projectionTouchOverlay, trialExpiredActivateButton, trialExpiredBodyText,
          trialExpiredCloseButton, trialExpiredDeviceIdText, trialExpiredLicenseInput,
          trialExpiredPanel, trialExpiredQrImage, trialExpiredTitleText);
    }
    // Only a break reaches this point; getResourceName turns the numeric id into a name such as
    // package:id/projectionSurface, so the message points at the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
