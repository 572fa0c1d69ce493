package com.melraro.android.mymodule.app2;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968740;

        public static final int fontProviderAuthority = 2130968742;

        public static final int fontProviderCerts = 2130968743;

        public static final int fontProviderFetchStrategy = 2130968744;

        public static final int fontProviderFetchTimeout = 2130968745;

        public static final int fontProviderPackage = 2130968746;

        public static final int fontProviderQuery = 2130968747;

        public static final int fontStyle = 2130968748;

        public static final int fontWeight = 2130968750;

        public static final int scaleMode = 2130968901;

        public static final int video_background = 2130969001;

        public static final int video_height = 2130969003;

        public static final int video_width = 2130969005;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099770;

        public static final int notification_icon_bg_color = 2131099771;

        public static final int ripple_material_light = 2131099795;

        public static final int secondary_text_default_material_light = 2131099797;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165283;

        public static final int compat_button_inset_vertical_material = 2131165284;

        public static final int compat_button_padding_horizontal_material = 2131165285;

        public static final int compat_button_padding_vertical_material = 2131165286;

        public static final int compat_control_corner_material = 2131165287;

        public static final int notification_action_icon_size = 2131165323;

        public static final int notification_action_text_size = 2131165324;

        public static final int notification_big_circle_margin = 2131165325;

        public static final int notification_content_margin_start = 2131165326;

        public static final int notification_large_icon_height = 2131165327;

        public static final int notification_large_icon_width = 2131165328;

        public static final int notification_main_column_padding_top = 2131165329;

        public static final int notification_media_narrow_margin = 2131165330;

        public static final int notification_right_icon_size = 2131165331;

        public static final int notification_right_side_padding_top = 2131165332;

        public static final int notification_small_icon_background_padding = 2131165333;

        public static final int notification_small_icon_size_as_large = 2131165334;

        public static final int notification_subtext_size = 2131165335;

        public static final int notification_top_pad = 2131165336;

        public static final int notification_top_pad_large_text = 2131165337;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131231083;

        public static final int notification_bg = 2131231084;

        public static final int notification_bg_low = 2131231085;

        public static final int notification_bg_low_normal = 2131231086;

        public static final int notification_bg_low_pressed = 2131231087;

        public static final int notification_bg_normal = 2131231088;

        public static final int notification_bg_normal_pressed = 2131231089;

        public static final int notification_icon_background = 2131231090;

        public static final int notification_template_icon_bg = 2131231091;

        public static final int notification_template_icon_low_bg = 2131231092;

        public static final int notification_tile_bg = 2131231093;

        public static final int notify_panel_notification_icon_bg = 2131231094;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131296277;

        public static final int action_divider = 2131296280;

        public static final int action_image = 2131296282;

        public static final int action_text = 2131296297;

        public static final int actions = 2131296298;

        public static final int async = 2131296348;

        public static final int blocking = 2131296354;

        public static final int chronometer = 2131296405;

        public static final int fillWindow = 2131296477;

        public static final int fixHeight = 2131296481;

        public static final int fixWidth = 2131296483;

        public static final int forever = 2131296486;

        public static final int icon = 2131296514;

        public static final int icon_group = 2131296515;

        public static final int info = 2131296520;

        public static final int italic = 2131296523;

        public static final int line1 = 2131296558;

        public static final int line3 = 2131296560;

        public static final int normal = 2131296622;

        public static final int notification_background = 2131296624;

        public static final int notification_main_column = 2131296625;

        public static final int notification_main_column_container = 2131296626;

        public static final int right_icon = 2131296692;

        public static final int right_side = 2131296693;

        public static final int text = 2131296793;

        public static final int text2 = 2131296794;

        public static final int time = 2131296798;

        public static final int title = 2131296806;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361798;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131427475;

        public static final int notification_action_tombstone = 2131427476;

        public static final int notification_template_custom_big = 2131427483;

        public static final int notification_template_icon_group = 2131427484;

        public static final int notification_template_part_chronometer = 2131427488;

        public static final int notification_template_part_time = 2131427489;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689613;

        public static final int error_other = 2131689692;

        public static final int status_bar_notification_info_overflow = 2131689945;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131755271;

        public static final int TextAppearance_Compat_Notification_Info = 2131755272;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131755274;

        public static final int TextAppearance_Compat_Notification_Time = 2131755277;

        public static final int TextAppearance_Compat_Notification_Title = 2131755279;

        public static final int Widget_Compat_NotificationActionContainer = 2131755386;

        public static final int Widget_Compat_NotificationActionText = 2131755387;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {
                2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747
        };

        public static final int[] FontFamilyFont = {
                android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
                android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 2130968740,
                2130968748, 2130968749, 2130968750, 2130968998
        };

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontVariationSettings = 4;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_ttcIndex = 3;

        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_fontStyle = 6;

        public static final int FontFamilyFont_fontVariationSettings = 7;

        public static final int FontFamilyFont_fontWeight = 8;

        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] TSRenderView = {
                2130968901, 2130969001, 2130969003, 2130969005
        };

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int TSRenderView_scaleMode = 0;

        public static final int TSRenderView_video_background = 1;

        public static final int TSRenderView_video_height = 2;

        public static final int TSRenderView_video_width = 3;
    }
}
