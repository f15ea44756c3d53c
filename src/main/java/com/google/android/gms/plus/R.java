package com.google.android.gms.plus;

public final class R {
  public static final class attr {
    public static final int adSize = 2130771999;
    public static final int adSizes = 2130772000;
    public static final int adUnitId = 2130772001;
    public static final int buttonSize = 2130772247;
    public static final int circleCrop = 2130772186;
    public static final int colorScheme = 2130772248;
    public static final int imageAspectRatio = 2130772185;
    public static final int imageAspectRatioAdjust = 2130772184;
    public static final int scopeUris = 2130772249;
  }

  public static final class color {
    public static final int common_action_bar_splitter = 2131623984;
    public static final int common_google_signin_btn_text_dark = 2131624083;
    public static final int common_google_signin_btn_text_dark_default = 2131623985;
    public static final int common_google_signin_btn_text_dark_disabled = 2131623986;
    public static final int common_google_signin_btn_text_dark_focused = 2131623987;
    public static final int common_google_signin_btn_text_dark_pressed = 2131623988;
    public static final int common_google_signin_btn_text_light = 2131624084;
    public static final int common_google_signin_btn_text_light_default = 2131623989;
    public static final int common_google_signin_btn_text_light_disabled = 2131623990;
    public static final int common_google_signin_btn_text_light_focused = 2131623991;
    public static final int common_google_signin_btn_text_light_pressed = 2131623992;
    public static final int common_plus_signin_btn_text_dark = 2131624085;
    public static final int common_plus_signin_btn_text_dark_default = 2131623993;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131623994;
    public static final int common_plus_signin_btn_text_dark_focused = 2131623995;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131623996;
    public static final int common_plus_signin_btn_text_light = 2131624086;
    public static final int common_plus_signin_btn_text_light_default = 2131623997;
    public static final int common_plus_signin_btn_text_light_disabled = 2131623998;
    public static final int common_plus_signin_btn_text_light_focused = 2131623999;
    public static final int common_plus_signin_btn_text_light_pressed = 2131624000;
  }

  public static final class dimen {
  }

  public static final class drawable {
    public static final int common_full_open_on_phone = 2130837637;
    public static final int common_google_signin_btn_icon_dark = 2130837638;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837639;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837640;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837641;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837642;
    public static final int common_google_signin_btn_icon_light = 2130837643;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837644;
    public static final int common_google_signin_btn_icon_light_focused = 2130837645;
    public static final int common_google_signin_btn_icon_light_normal = 2130837646;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837647;
    public static final int common_google_signin_btn_text_dark = 2130837648;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837649;
    public static final int common_google_signin_btn_text_dark_focused = 2130837650;
    public static final int common_google_signin_btn_text_dark_normal = 2130837651;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837652;
    public static final int common_google_signin_btn_text_light = 2130837653;
    public static final int common_google_signin_btn_text_light_disabled = 2130837654;
    public static final int common_google_signin_btn_text_light_focused = 2130837655;
    public static final int common_google_signin_btn_text_light_normal = 2130837656;
    public static final int common_google_signin_btn_text_light_pressed = 2130837657;
    public static final int common_ic_googleplayservices = 2130837658;
    public static final int common_plus_signin_btn_icon_dark = 2130837659;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837660;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837661;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837662;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837663;
    public static final int common_plus_signin_btn_icon_light = 2130837664;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837665;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837666;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837667;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837668;
    public static final int common_plus_signin_btn_text_dark = 2130837669;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837670;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837671;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837672;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837673;
    public static final int common_plus_signin_btn_text_light = 2130837674;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837675;
    public static final int common_plus_signin_btn_text_light_focused = 2130837676;
    public static final int common_plus_signin_btn_text_light_normal = 2130837677;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837678;
    public static final int ic_plusone_medium_off_client = 2130837711;
    public static final int ic_plusone_small_off_client = 2130837712;
    public static final int ic_plusone_standard_off_client = 2130837713;
    public static final int ic_plusone_tall_off_client = 2130837714;
  }

  public static final class id {
    public static final int adjust_height = 2131689530;
    public static final int adjust_width = 2131689531;
    public static final int auto = 2131689542;
    public static final int dark = 2131689543;
    public static final int icon_only = 2131689539;
    public static final int light = 2131689544;
    public static final int none = 2131689489;
    public static final int normal = 2131689485;
    public static final int standard = 2131689540;
    public static final int wide = 2131689541;
    public static final int wrap_content = 2131689499;
  }

  public static final class integer {
    public static final int google_play_services_version = 2131492871;
  }

  public static final class layout {
  }

  public static final class raw {
    public static final int gtm_analytics = 2131165186;
  }

  public static final class string {
    public static final int accept = 2131230931;
    public static final int auth_google_play_services_client_facebook_display_name = 2131230937;
    public static final int auth_google_play_services_client_google_display_name = 2131230938;
    public static final int common_google_play_services_api_unavailable_text = 2131230756;
    public static final int common_google_play_services_enable_button = 2131230757;
    public static final int common_google_play_services_enable_text = 2131230758;
    public static final int common_google_play_services_enable_title = 2131230759;
    public static final int common_google_play_services_install_button = 2131230760;
    public static final int common_google_play_services_install_text_phone = 2131230761;
    public static final int common_google_play_services_install_text_tablet = 2131230762;
    public static final int common_google_play_services_install_title = 2131230763;
    public static final int common_google_play_services_invalid_account_text = 2131230764;
    public static final int common_google_play_services_invalid_account_title = 2131230765;
    public static final int common_google_play_services_network_error_text = 2131230766;
    public static final int common_google_play_services_network_error_title = 2131230767;
    public static final int common_google_play_services_notification_ticker = 2131230768;
    public static final int common_google_play_services_restricted_profile_text = 2131230769;
    public static final int common_google_play_services_restricted_profile_title = 2131230770;
    public static final int common_google_play_services_sign_in_failed_text = 2131230771;
    public static final int common_google_play_services_sign_in_failed_title = 2131230772;
    public static final int common_google_play_services_unknown_issue = 2131230773;
    public static final int common_google_play_services_unsupported_text = 2131230774;
    public static final int common_google_play_services_unsupported_title = 2131230775;
    public static final int common_google_play_services_update_button = 2131230776;
    public static final int common_google_play_services_update_text = 2131230777;
    public static final int common_google_play_services_update_title = 2131230778;
    public static final int common_google_play_services_updating_text = 2131230779;
    public static final int common_google_play_services_updating_title = 2131230780;
    public static final int common_google_play_services_wear_update_text = 2131230781;
    public static final int common_open_on_phone = 2131230782;
    public static final int common_signin_button_text = 2131230783;
    public static final int common_signin_button_text_long = 2131230784;
    public static final int create_calendar_message = 2131230947;
    public static final int create_calendar_title = 2131230948;
    public static final int decline = 2131230951;
    public static final int store_picture_message = 2131231031;
    public static final int store_picture_title = 2131231032;
  }

  public static final class style {
    public static final int Theme_IAPTheme = 2131427610;
  }

  public static final class styleable {
    public static final int[] AdsAttrs = {2130771999, 2130772000, 2130772001};
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = {2130772184, 2130772185, 2130772186};
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] SignInButton = {2130772247, 2130772248, 2130772249};
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
