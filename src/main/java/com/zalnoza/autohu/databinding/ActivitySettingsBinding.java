/*
 * Connects the settings screen layout to typed view references. Callers either use one of the two
 * inflate methods, which build the layout and pass its root to bind, or call bind directly on a
 * view they already hold. bind looks up every required child by id in a fixed order. It constructs
 * the binding only when all 25 children are present. The first missing id stops the search and is
 * reported by name in a NullPointerException, and once built the object keeps no state beyond the
 * final view references.
 */
package com.zalnoza.autohu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoza.autohu.R;

/**
 * Implements ViewBinding, so code that accepts any binding can reach this screen through getRoot
 * alone.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the layout, typed as LinearLayout because bind casts the view it receives to that
   * type; getRoot returns this same instance.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and annotated non-null; the constructor assigns it once, and bind
   * passes only values that have already passed a null check.
   */
  @NonNull
  public final Button activateLicenseButton;

  @NonNull
  public final Button audioCategoryButton;

  @NonNull
  public final Button backButton;

  @NonNull
  public final Button copyDeviceIdButton;

  @NonNull
  public final Button copyLicenseLinkButton;

  @NonNull
  public final Switch detailedUsbLogsSwitch;

  @NonNull
  public final Button generalCategoryButton;

  @NonNull
  public final Spinner languageSpinner;

  @NonNull
  public final Button licenseCategoryButton;

  @NonNull
  public final EditText licenseKeyInput;

  @NonNull
  public final TextView licenseLinkText;

  @NonNull
  public final ImageView licenseQrImage;

  @NonNull
  public final TextView licenseStatusText;

  @NonNull
  public final Spinner micInputSpinner;

  @NonNull
  public final Spinner nightModeSpinner;

  @NonNull
  public final Button openLicenseContactButton;

  @NonNull
  public final Switch preferPhoneBluetoothAudioSwitch;

  @NonNull
  public final Button settingsInfoButton;

  @NonNull
  public final ViewFlipper settingsSectionFlipper;

  @NonNull
  public final Spinner startupSpinner;

  @NonNull
  public final Button usbCategoryButton;

  @NonNull
  public final Spinner usbRecoverySpinner;

  @NonNull
  public final Button videoCategoryButton;

  @NonNull
  public final Spinner videoInsetSpinner;

  @NonNull
  public final Spinner videoProfileSpinner;

  /**
   * Private, so bind is the only way to get an instance; the argument order must match the call in
   * bind, since many parameters share a type (eleven Buttons, seven Spinners) and a swap would
   * still compile.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button activateLicenseButton, @NonNull Button audioCategoryButton,
      @NonNull Button backButton, @NonNull Button copyDeviceIdButton,
      @NonNull Button copyLicenseLinkButton, @NonNull Switch detailedUsbLogsSwitch,
      @NonNull Button generalCategoryButton, @NonNull Spinner languageSpinner,
      @NonNull Button licenseCategoryButton, @NonNull EditText licenseKeyInput,
      @NonNull TextView licenseLinkText, @NonNull ImageView licenseQrImage,
      @NonNull TextView licenseStatusText, @NonNull Spinner micInputSpinner,
      @NonNull Spinner nightModeSpinner, @NonNull Button openLicenseContactButton,
      @NonNull Switch preferPhoneBluetoothAudioSwitch, @NonNull Button settingsInfoButton,
      @NonNull ViewFlipper settingsSectionFlipper, @NonNull Spinner startupSpinner,
      @NonNull Button usbCategoryButton, @NonNull Spinner usbRecoverySpinner,
      @NonNull Button videoCategoryButton, @NonNull Spinner videoInsetSpinner,
      @NonNull Spinner videoProfileSpinner) {
    this.rootView = rootView;
    this.activateLicenseButton = activateLicenseButton;
    this.audioCategoryButton = audioCategoryButton;
    this.backButton = backButton;
    this.copyDeviceIdButton = copyDeviceIdButton;
    this.copyLicenseLinkButton = copyLicenseLinkButton;
    this.detailedUsbLogsSwitch = detailedUsbLogsSwitch;
    this.generalCategoryButton = generalCategoryButton;
    this.languageSpinner = languageSpinner;
    this.licenseCategoryButton = licenseCategoryButton;
    this.licenseKeyInput = licenseKeyInput;
    this.licenseLinkText = licenseLinkText;
    this.licenseQrImage = licenseQrImage;
    this.licenseStatusText = licenseStatusText;
    this.micInputSpinner = micInputSpinner;
    this.nightModeSpinner = nightModeSpinner;
    this.openLicenseContactButton = openLicenseContactButton;
    this.preferPhoneBluetoothAudioSwitch = preferPhoneBluetoothAudioSwitch;
    this.settingsInfoButton = settingsInfoButton;
    this.settingsSectionFlipper = settingsSectionFlipper;
    this.startupSpinner = startupSpinner;
    this.usbCategoryButton = usbCategoryButton;
    this.usbRecoverySpinner = usbRecoverySpinner;
    this.videoCategoryButton = videoCategoryButton;
    this.videoInsetSpinner = videoInsetSpinner;
    this.videoProfileSpinner = videoProfileSpinner;
  }

  /**
   * Returns the view passed to bind, which on the inflate path is the freshly inflated layout
   * root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the new layout comes back detached
   * and gets no layout params from a parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, or the addView call throws a
   * NullPointerException; if bind then fails, the view has already been added to the parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater derive layout params from it while still
    // returning the inflated root itself, which bind needs as its argument.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose children carry these ids, so a layout inflated elsewhere can be bound
   * too; the view must itself be a LinearLayout or the final cast throws ClassCastException.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error can name it.
    int id;
    // id is updated before every lookup, so when a break leaves this block it still holds the id
    // of the view that was not found; lookups run in field order, so only the first missing view
    // is reported even if several are absent.
    missingId: {
      id = R.id.activateLicenseButton;
      // findChildViewById returns null when no child has the id; its generic result is cast to the
      // declared local type, so a view with the right id but a different class throws
      // ClassCastException here instead of yielding null.
      Button activateLicenseButton = ViewBindings.findChildViewById(rootView, id);
      if (activateLicenseButton == null) {
        break missingId;
      }

      id = R.id.audioCategoryButton;
      Button audioCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (audioCategoryButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.copyDeviceIdButton;
      Button copyDeviceIdButton = ViewBindings.findChildViewById(rootView, id);
      if (copyDeviceIdButton == null) {
        break missingId;
      }

      id = R.id.copyLicenseLinkButton;
      Button copyLicenseLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (copyLicenseLinkButton == null) {
        break missingId;
      }

      id = R.id.detailedUsbLogsSwitch;
      Switch detailedUsbLogsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (detailedUsbLogsSwitch == null) {
        break missingId;
      }

      id = R.id.generalCategoryButton;
      Button generalCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (generalCategoryButton == null) {
        break missingId;
      }

      // Example: if languageSpinner is absent, the seven earlier lookups succeed and id is left
      // equal to R.id.languageSpinner when the block exits.
      id = R.id.languageSpinner;
      Spinner languageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (languageSpinner == null) {
        break missingId;
      }

      id = R.id.licenseCategoryButton;
      Button licenseCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseCategoryButton == null) {
        break missingId;
      }

      id = R.id.licenseKeyInput;
      EditText licenseKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (licenseKeyInput == null) {
        break missingId;
      }

      id = R.id.licenseLinkText;
      TextView licenseLinkText = ViewBindings.findChildViewById(rootView, id);
      if (licenseLinkText == null) {
        break missingId;
      }

      id = R.id.licenseQrImage;
      ImageView licenseQrImage = ViewBindings.findChildViewById(rootView, id);
      if (licenseQrImage == null) {
        break missingId;
      }

      id = R.id.licenseStatusText;
      TextView licenseStatusText = ViewBindings.findChildViewById(rootView, id);
      if (licenseStatusText == null) {
        break missingId;
      }

      id = R.id.micInputSpinner;
      Spinner micInputSpinner = ViewBindings.findChildViewById(rootView, id);
      if (micInputSpinner == null) {
        break missingId;
      }

      id = R.id.nightModeSpinner;
      Spinner nightModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (nightModeSpinner == null) {
        break missingId;
      }

      id = R.id.openLicenseContactButton;
      Button openLicenseContactButton = ViewBindings.findChildViewById(rootView, id);
      if (openLicenseContactButton == null) {
        break missingId;
      }

      id = R.id.preferPhoneBluetoothAudioSwitch;
      Switch preferPhoneBluetoothAudioSwitch = ViewBindings.findChildViewById(rootView, id);
      if (preferPhoneBluetoothAudioSwitch == null) {
        break missingId;
      }

      id = R.id.settingsInfoButton;
      Button settingsInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsInfoButton == null) {
        break missingId;
      }

      id = R.id.settingsSectionFlipper;
      ViewFlipper settingsSectionFlipper = ViewBindings.findChildViewById(rootView, id);
      if (settingsSectionFlipper == null) {
        break missingId;
      }

      id = R.id.startupSpinner;
      Spinner startupSpinner = ViewBindings.findChildViewById(rootView, id);
      if (startupSpinner == null) {
        break missingId;
      }

      id = R.id.usbCategoryButton;
      Button usbCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (usbCategoryButton == null) {
        break missingId;
      }

      id = R.id.usbRecoverySpinner;
      Spinner usbRecoverySpinner = ViewBindings.findChildViewById(rootView, id);
      if (usbRecoverySpinner == null) {
        break missingId;
      }

      id = R.id.videoCategoryButton;
      Button videoCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (videoCategoryButton == null) {
        break missingId;
      }

      id = R.id.videoInsetSpinner;
      Spinner videoInsetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (videoInsetSpinner == null) {
        break missingId;
      }

      // Last of the 25 checks; getting past it is the only way to reach the return below.
      id = R.id.videoProfileSpinner;
      Spinner videoProfileSpinner = ViewBindings.findChildViewById(rootView, id);
      if (videoProfileSpinner == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so a successful bind never falls through to the
      // throw.
      return new ActivitySettingsBinding((LinearLayout) rootView, activateLicenseButton,
          audioCategoryButton, backButton, copyDeviceIdButton, copyLicenseLinkButton,
          detailedUsbLogsSwitch, generalCategoryButton, languageSpinner, licenseCategoryButton,
          licenseKeyInput, licenseLinkText, licenseQrImage, licenseStatusText, micInputSpinner,
          nightModeSpinner, openLicenseContactButton, preferPhoneBluetoothAudioSwitch,
          settingsInfoButton, settingsSectionFlipper, startupSpinner, usbCategoryButton,
          usbRecoverySpinner, videoCategoryButton, videoInsetSpinner, videoProfileSpinner);
    }
    // getResourceName yields the full package:type/entry form; a missing backButton, for instance,
    // gives a name ending in id/backButton, which reads better than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, so callers never see an instance with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
