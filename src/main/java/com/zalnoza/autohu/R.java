package com.zalnoza.autohu;

public final class R {
  private R() {}

  public static final class color {
    public static int autohu_accent=0x7f010000;
    public static int autohu_accent_blue=0x7f010001;
    public static int autohu_accent_warm=0x7f010002;
    public static int autohu_background=0x7f010003;
    public static int autohu_button=0x7f010004;
    public static int autohu_button_primary=0x7f010005;
    public static int autohu_error=0x7f010006;
    public static int autohu_panel=0x7f010007;
    public static int autohu_panel_alt=0x7f010008;
    public static int autohu_success=0x7f010009;
    public static int autohu_text=0x7f01000a;
    public static int autohu_text_muted=0x7f01000b;
    public static int autohu_warning=0x7f01000c;

    private color() {}
  }
  public static final class drawable {
    public static int autohu_button_primary=0x7f020000;
    public static int autohu_button_secondary=0x7f020001;
    public static int autohu_card=0x7f020002;
    public static int autohu_field=0x7f020003;
    public static int autohu_nav_normal=0x7f020004;
    public static int autohu_nav_selected=0x7f020005;
    public static int ic_autohu_mark=0x7f020006;
    public static int ic_nav_audio=0x7f020007;
    public static int ic_nav_general=0x7f020008;
    public static int ic_nav_license=0x7f020009;
    public static int ic_nav_usb=0x7f02000a;
    public static int ic_nav_video=0x7f02000b;

    private drawable() {}
  }
  public static final class id {
    public static int activateLicenseButton=0x7f030000;
    public static int audioCategoryButton=0x7f030001;
    public static int backButton=0x7f030002;
    public static int copyBriefButton=0x7f030003;
    public static int copyDeviceIdButton=0x7f030004;
    public static int copyFullButton=0x7f030005;
    public static int copyLicenseLinkButton=0x7f030006;
    public static int detailedUsbLogsSwitch=0x7f030007;
    public static int deviceSummary=0x7f030008;
    public static int diagnosticsButton=0x7f030009;
    public static int generalCategoryButton=0x7f03000a;
    public static int languageSpinner=0x7f03000b;
    public static int languageText=0x7f03000c;
    public static int lastAttemptText=0x7f03000d;
    public static int licenseCategoryButton=0x7f03000e;
    public static int licenseKeyInput=0x7f03000f;
    public static int licenseLinkText=0x7f030010;
    public static int licenseQrImage=0x7f030011;
    public static int licenseStatusText=0x7f030012;
    public static int mainLicenseHintText=0x7f030013;
    public static int mainTrialBadge=0x7f030014;
    public static int micInputSpinner=0x7f030015;
    public static int nightModeSpinner=0x7f030016;
    public static int openLicenseContactButton=0x7f030017;
    public static int preferPhoneBluetoothAudioSwitch=0x7f030018;
    public static int projectionDisconnectOverlay=0x7f030019;
    public static int projectionLicenseButton=0x7f03001a;
    public static int projectionMenuButton=0x7f03001b;
    public static int projectionMenuCloseButton=0x7f03001c;
    public static int projectionQuickMenu=0x7f03001d;
    public static int projectionRecoverButton=0x7f03001e;
    public static int projectionStatusText=0x7f03001f;
    public static int projectionSurface=0x7f030020;
    public static int projectionTouchOverlay=0x7f030021;
    public static int reportText=0x7f030022;
    public static int resetConnectionButton=0x7f030023;
    public static int settingsButton=0x7f030024;
    public static int settingsInfoButton=0x7f030025;
    public static int settingsSectionFlipper=0x7f030026;
    public static int startupSpinner=0x7f030027;
    public static int statusDot=0x7f030028;
    public static int statusHintText=0x7f030029;
    public static int statusTitle=0x7f03002a;
    public static int trialExpiredActivateButton=0x7f03002b;
    public static int trialExpiredBodyText=0x7f03002c;
    public static int trialExpiredCloseButton=0x7f03002d;
    public static int trialExpiredDeviceIdText=0x7f03002e;
    public static int trialExpiredLicenseInput=0x7f03002f;
    public static int trialExpiredPanel=0x7f030030;
    public static int trialExpiredQrImage=0x7f030031;
    public static int trialExpiredTitleText=0x7f030032;
    public static int tryConnectionButton=0x7f030033;
    public static int usbCategoryButton=0x7f030034;
    public static int usbHostText=0x7f030035;
    public static int usbRecoverySpinner=0x7f030036;
    public static int videoCategoryButton=0x7f030037;
    public static int videoInsetSpinner=0x7f030038;
    public static int videoProfileSpinner=0x7f030039;

    private id() {}
  }
  public static final class layout {
    public static int activity_diagnostics=0x7f040000;
    public static int activity_main=0x7f040001;
    public static int activity_projection=0x7f040002;
    public static int activity_settings=0x7f040003;
    public static int spinner_dropdown_item=0x7f040004;
    public static int spinner_item=0x7f040005;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f050000;
    public static int ic_launcher_round=0x7f050001;

    private mipmap() {}
  }
  public static final class raw {
    public static int aap_reference_cert=0x7f060000;
    public static int aap_reference_privkey=0x7f060001;
    public static int autohu_headunit=0x7f060002;

    private raw() {}
  }
  public static final class string {
    public static int activate_license=0x7f070000;
    public static int app_name=0x7f070001;
    public static int app_subtitle=0x7f070002;
    public static int attempt_accessory_ready_detail=0x7f070003;
    public static int attempt_accessory_ready_title=0x7f070004;
    public static int attempt_aoa_sent_detail=0x7f070005;
    public static int attempt_aoa_sent_title=0x7f070006;
    public static int attempt_busy_detail=0x7f070007;
    public static int attempt_busy_title=0x7f070008;
    public static int attempt_failed_detail=0x7f070009;
    public static int attempt_incomplete_title=0x7f07000a;
    public static int attempt_no_usb_detail=0x7f07000b;
    public static int attempt_no_usb_title=0x7f07000c;
    public static int attempt_not_accessory_detail=0x7f07000d;
    public static int attempt_not_attempted_detail=0x7f07000e;
    public static int attempt_not_attempted_title=0x7f07000f;
    public static int attempt_permission_missing_detail=0x7f070010;
    public static int attempt_permission_missing_title=0x7f070011;
    public static int attempt_permission_required_detail=0x7f070012;
    public static int attempt_permission_required_title=0x7f070013;
    public static int attempt_usb_host_unavailable_detail=0x7f070014;
    public static int attempt_usb_host_unavailable_title=0x7f070015;
    public static int attempt_usb_unavailable_detail=0x7f070016;
    public static int attempt_usb_unavailable_title=0x7f070017;
    public static int attempt_waiting_accessory_detail=0x7f070018;
    public static int attempt_waiting_accessory_title=0x7f070019;
    public static int audio_routing=0x7f07001a;
    public static int back=0x7f07001b;
    public static int category_audio=0x7f07001c;
    public static int category_general=0x7f07001d;
    public static int category_usb=0x7f07001e;
    public static int category_video=0x7f07001f;
    public static int close=0x7f070020;
    public static int connection_reset_done=0x7f070021;
    public static int copied_brief_logs=0x7f070022;
    public static int copied_full_report=0x7f070023;
    public static int copy_brief_logs=0x7f070024;
    public static int copy_device_id=0x7f070025;
    public static int copy_full_report=0x7f070026;
    public static int copy_license_link=0x7f070027;
    public static int detailed_usb_logs=0x7f070028;
    public static int device_id_copied=0x7f070029;
    public static int device_summary_format=0x7f07002a;
    public static int diagnostics=0x7f07002b;
    public static int language_auto=0x7f07002c;
    public static int language_hint=0x7f07002d;
    public static int language_label=0x7f07002e;
    public static int last_attempt=0x7f07002f;
    public static int license=0x7f070030;
    public static int license_activated_reconnect=0x7f070031;
    public static int license_activation_failed=0x7f070032;
    public static int license_activation_success=0x7f070033;
    public static int license_activation_success_body=0x7f070034;
    public static int license_activation_success_title=0x7f070035;
    public static int license_contact_unavailable=0x7f070036;
    public static int license_key_hint=0x7f070037;
    public static int license_link_copied=0x7f070038;
    public static int license_qr_description=0x7f070039;
    public static int license_status_format=0x7f07003a;
    public static int license_status_trial=0x7f07003b;
    public static int license_status_unlocked=0x7f07003c;
    public static int license_trial_expired=0x7f07003d;
    public static int logging=0x7f07003e;
    public static int logging_hint=0x7f07003f;
    public static int main_android_auto_device_ready=0x7f070040;
    public static int main_hint_connect_phone=0x7f070041;
    public static int main_hint_projection_ready=0x7f070042;
    public static int main_hint_ready_to_try=0x7f070043;
    public static int main_hint_review_diagnostics=0x7f070044;
    public static int main_hint_working=0x7f070045;
    public static int main_intro_body=0x7f070046;
    public static int main_intro_title=0x7f070047;
    public static int main_last_attempt_format=0x7f070048;
    public static int main_license_hint=0x7f070049;
    public static int main_license_unlocked_badge=0x7f07004a;
    public static int main_license_unlocked_hint=0x7f07004b;
    public static int main_phone_detected_summary=0x7f07004c;
    public static int main_trial_badge=0x7f07004d;
    public static int microphone_source=0x7f07004e;
    public static int microphone_source_auto=0x7f07004f;
    public static int microphone_source_hint=0x7f070050;
    public static int microphone_source_raw_mic=0x7f070051;
    public static int microphone_source_voice_communication=0x7f070052;
    public static int microphone_source_voice_recognition=0x7f070053;
    public static int night_mode=0x7f070054;
    public static int night_mode_auto_time=0x7f070055;
    public static int night_mode_day=0x7f070056;
    public static int night_mode_hint=0x7f070057;
    public static int night_mode_night=0x7f070058;
    public static int no=0x7f070059;
    public static int no_attempt_yet=0x7f07005a;
    public static int no_usb_device_summary=0x7f07005b;
    public static int no_usb_device_summary_unlocked=0x7f07005c;
    public static int normal_logs=0x7f07005d;
    public static int not_installed=0x7f07005e;
    public static int ok=0x7f07005f;
    public static int open_license_contact=0x7f070060;
    public static int prefer_phone_bluetooth_audio=0x7f070061;
    public static int prefer_phone_bluetooth_audio_hint=0x7f070062;
    public static int projection_license_info=0x7f070063;
    public static int projection_menu_short=0x7f070064;
    public static int projection_menu_title=0x7f070065;
    public static int projection_reconnect_required=0x7f070066;
    public static int projection_recover_video=0x7f070067;
    public static int projection_recovery_requested=0x7f070068;
    public static int projection_recovery_unavailable=0x7f070069;
    public static int projection_status_finished=0x7f07006a;
    public static int projection_status_no_device=0x7f07006b;
    public static int projection_status_reconnect_required=0x7f07006c;
    public static int projection_status_running=0x7f07006d;
    public static int projection_status_waiting=0x7f07006e;
    public static int projection_title=0x7f07006f;
    public static int projection_usb_disconnected=0x7f070070;
    public static int reset_connection=0x7f070071;
    public static int settings=0x7f070072;
    public static int settings_info_body=0x7f070073;
    public static int settings_info_button=0x7f070074;
    public static int settings_info_title=0x7f070075;
    public static int slogan=0x7f070076;
    public static int start_projection_lab=0x7f070077;
    public static int startup_last_state=0x7f070078;
    public static int startup_mode=0x7f070079;
    public static int startup_mode_hint=0x7f07007a;
    public static int startup_waiting=0x7f07007b;
    public static int state_accessory_ready=0x7f07007c;
    public static int state_attempting=0x7f07007d;
    public static int state_disconnected=0x7f07007e;
    public static int state_error=0x7f07007f;
    public static int state_idle=0x7f070080;
    public static int state_incomplete=0x7f070081;
    public static int state_inspecting=0x7f070082;
    public static int state_permission_granted=0x7f070083;
    public static int state_permission_required=0x7f070084;
    public static int state_ready=0x7f070085;
    public static int state_usb_detected=0x7f070086;
    public static int state_waiting_accessory=0x7f070087;
    public static int state_waiting_phone=0x7f070088;
    public static int test_open=0x7f070089;
    public static int trial_expired_body=0x7f07008a;
    public static int trial_expired_device_id=0x7f07008b;
    public static int trial_expired_title=0x7f07008c;
    public static int try_android_auto=0x7f07008d;
    public static int usb_device=0x7f07008e;
    public static int usb_host_status=0x7f07008f;
    public static int usb_recovery=0x7f070090;
    public static int usb_recovery_balanced=0x7f070091;
    public static int usb_recovery_fast=0x7f070092;
    public static int usb_recovery_hint=0x7f070093;
    public static int usb_recovery_patient=0x7f070094;
    public static int video_inset=0x7f070095;
    public static int video_inset_hint=0x7f070096;
    public static int video_inset_medium=0x7f070097;
    public static int video_inset_none=0x7f070098;
    public static int video_inset_small=0x7f070099;
    public static int video_profile=0x7f07009a;
    public static int video_profile_auto=0x7f07009b;
    public static int video_profile_compat=0x7f07009c;
    public static int video_profile_hint=0x7f07009d;
    public static int video_profile_lite=0x7f07009e;
    public static int video_profile_optimized=0x7f07009f;
    public static int view_diagnostics=0x7f0700a0;
    public static int yes=0x7f0700a1;

    private string() {}
  }
  public static final class style {
    public static int AutoHuButtonPrimary=0x7f080000;
    public static int AutoHuButtonSecondary=0x7f080001;
    public static int AutoHuCard=0x7f080002;
    public static int AutoHuCardLabel=0x7f080003;
    public static int AutoHuHint=0x7f080004;
    public static int AutoHuNavButton=0x7f080005;
    public static int AutoHuSectionTitle=0x7f080006;
    public static int AutoHuSpinner=0x7f080007;
    public static int Theme_AutoHU=0x7f080008;

    private style() {}
  }
  public static final class xml {
    public static int usb_device_filter=0x7f090000;

    private xml() {}
  }
}
