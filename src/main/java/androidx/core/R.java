package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130903080;

    public static final int font = 2130903167;

    public static final int fontProviderAuthority = 2130903169;

    public static final int fontProviderCerts = 2130903170;

    public static final int fontProviderFetchStrategy = 2130903171;

    public static final int fontProviderFetchTimeout = 2130903172;

    public static final int fontProviderPackage = 2130903173;

    public static final int fontProviderQuery = 2130903174;

    public static final int fontStyle = 2130903175;

    public static final int fontVariationSettings = 2130903176;

    public static final int fontWeight = 2130903177;

    public static final int ttcIndex = 2130903333;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131034185;

    public static final int notification_icon_bg_color = 2131034186;

    public static final int ripple_material_light = 2131034198;

    public static final int secondary_text_default_material_light = 2131034200;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099737;

    public static final int compat_button_inset_vertical_material = 2131099738;

    public static final int compat_button_padding_horizontal_material = 2131099739;

    public static final int compat_button_padding_vertical_material = 2131099740;

    public static final int compat_control_corner_material = 2131099741;

    public static final int compat_notification_large_icon_max_height = 2131099742;

    public static final int compat_notification_large_icon_max_width = 2131099743;

    public static final int notification_action_icon_size = 2131099778;

    public static final int notification_action_text_size = 2131099779;

    public static final int notification_big_circle_margin = 2131099780;

    public static final int notification_content_margin_start = 2131099781;

    public static final int notification_large_icon_height = 2131099782;

    public static final int notification_large_icon_width = 2131099783;

    public static final int notification_main_column_padding_top = 2131099784;

    public static final int notification_media_narrow_margin = 2131099785;

    public static final int notification_right_icon_size = 2131099786;

    public static final int notification_right_side_padding_top = 2131099787;

    public static final int notification_small_icon_background_padding = 2131099788;

    public static final int notification_small_icon_size_as_large = 2131099789;

    public static final int notification_subtext_size = 2131099790;

    public static final int notification_top_pad = 2131099791;

    public static final int notification_top_pad_large_text = 2131099792;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131165366;

    public static final int notification_bg = 2131165367;

    public static final int notification_bg_low = 2131165368;

    public static final int notification_bg_low_normal = 2131165369;

    public static final int notification_bg_low_pressed = 2131165370;

    public static final int notification_bg_normal = 2131165371;

    public static final int notification_bg_normal_pressed = 2131165372;

    public static final int notification_icon_background = 2131165373;

    public static final int notification_template_icon_bg = 2131165374;

    public static final int notification_template_icon_low_bg = 2131165375;

    public static final int notification_tile_bg = 2131165376;

    public static final int notify_panel_notification_icon_bg = 2131165377;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131230742;

    public static final int action_divider = 2131230744;

    public static final int action_image = 2131230745;

    public static final int action_text = 2131230751;

    public static final int actions = 2131230752;

    public static final int async = 2131230770;

    public static final int blocking = 2131230780;

    public static final int chronometer = 2131230808;

    public static final int forever = 2131230887;

    public static final int icon = 2131230895;

    public static final int icon_group = 2131230896;

    public static final int info = 2131230901;

    public static final int italic = 2131230912;

    public static final int line1 = 2131230921;

    public static final int line3 = 2131230922;

    public static final int normal = 2131230977;

    public static final int notification_background = 2131230992;

    public static final int notification_main_column = 2131230998;

    public static final int notification_main_column_container = 2131230999;

    public static final int right_icon = 2131231043;

    public static final int right_side = 2131231044;

    public static final int tag_transition_group = 2131231169;

    public static final int tag_unhandled_key_event_manager = 2131231170;

    public static final int tag_unhandled_key_listeners = 2131231171;

    public static final int text = 2131231174;

    public static final int text2 = 2131231175;

    public static final int time = 2131231180;

    public static final int title = 2131231181;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296264;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131361857;

    public static final int notification_action_tombstone = 2131361858;

    public static final int notification_template_custom_big = 2131361865;

    public static final int notification_template_icon_group = 2131361866;

    public static final int notification_template_part_chronometer = 2131361870;

    public static final int notification_template_part_time = 2131361871;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131624245;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131689712;

    public static final int TextAppearance_Compat_Notification_Info = 2131689713;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131689715;

    public static final int TextAppearance_Compat_Notification_Time = 2131689718;

    public static final int TextAppearance_Compat_Notification_Title = 2131689720;

    public static final int Widget_Compat_NotificationActionContainer = 2131689835;

    public static final int Widget_Compat_NotificationActionText = 2131689836;

    private style() {}
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = {
      0x010101a5, 0x0101031f, 0x7f030028
    };

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_alpha = 2;

    public static final int[] FontFamily = {
      0x7f030081, 0x7f030082, 0x7f030083, 0x7f030084,
      0x7f030085, 0x7f030086
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
      0x01010570, 0x7f03007f, 0x7f030087, 0x7f030088,
      0x7f030089, 0x7f030125
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] GradientColor = {
      0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
      0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
      0x01010510, 0x01010511, 0x01010512, 0x01010513
    };

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_type = 2;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int[] GradientColorItem = {0x010101a5, 0x01010514};

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
