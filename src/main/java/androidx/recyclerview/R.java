package androidx.recyclerview;

public final class R {
    private R() { }

	public final static class attr {

		private attr() { }

		public static int fastScrollEnabled = 0x7f0300de;

		public static int fastScrollHorizontalThumbDrawable = 0x7f0300df;

		public static int fastScrollHorizontalTrackDrawable = 0x7f0300e0;

		public static int fastScrollVerticalThumbDrawable = 0x7f0300e1;

		public static int fastScrollVerticalTrackDrawable = 0x7f0300e2;

		public static int font = 0x7f0300f7;

		public static int fontProviderAuthority = 0x7f0300f9;

		public static int fontProviderCerts = 0x7f0300fa;

		public static int fontProviderFetchStrategy = 0x7f0300fb;

		public static int fontProviderFetchTimeout = 0x7f0300fc;

		public static int fontProviderPackage = 0x7f0300fd;

		public static int fontProviderQuery = 0x7f0300fe;

		public static int fontStyle = 0x7f030100;

		public static int fontWeight = 0x7f030102;

		public static int layoutManager = 0x7f030124;

		public static int reverseLayout = 0x7f0301d2;

		public static int spanCount = 0x7f0301e8;

		public static int stackFromEnd = 0x7f0301f3;

    }

	public final static class bool {

		private bool() { }

		public static int abc_action_bar_embed_tabs = 0x7f040000;

    }

	public final static class color {

		private color() { }

		public static int notification_action_color_filter = 0x7f050085;

		public static int notification_icon_bg_color = 0x7f050086;

		public static int ripple_material_light = 0x7f050093;

		public static int secondary_text_default_material_light = 0x7f050095;

    }

	public final static class dimen {

		private dimen() { }

		public static int compat_button_inset_horizontal_material = 0x7f06006b;

		public static int compat_button_inset_vertical_material = 0x7f06006c;

		public static int compat_button_padding_horizontal_material = 0x7f06006d;

		public static int compat_button_padding_vertical_material = 0x7f06006e;

		public static int compat_control_corner_material = 0x7f06006f;

		public static int fastscroll_default_thickness = 0x7f060075;

		public static int fastscroll_margin = 0x7f060076;

		public static int fastscroll_minimum_range = 0x7f060077;

		public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f060091;

		public static int item_touch_helper_swipe_escape_max_velocity = 0x7f060092;

		public static int item_touch_helper_swipe_escape_velocity = 0x7f060093;

		public static int notification_action_icon_size = 0x7f060094;

		public static int notification_action_text_size = 0x7f060095;

		public static int notification_big_circle_margin = 0x7f06009b;

		public static int notification_content_margin_start = 0x7f06009d;

		public static int notification_large_icon_height = 0x7f0600a1;

		public static int notification_large_icon_width = 0x7f0600a2;

		public static int notification_main_column_padding_top = 0x7f0600a3;

		public static int notification_media_narrow_margin = 0x7f0600a4;

		public static int notification_right_icon_size = 0x7f0600a5;

		public static int notification_right_side_padding_top = 0x7f0600a6;

		public static int notification_small_icon_background_padding = 0x7f0600a7;

		public static int notification_small_icon_size_as_large = 0x7f0600a8;

		public static int notification_subtext_size = 0x7f0600ad;

		public static int notification_top_pad = 0x7f0600ae;

		public static int notification_top_pad_large_text = 0x7f0600af;

	}

	public final static class drawable {

		private drawable() { }

		public static int notification_action_background = 0x7f0700d4;

		public static int notification_bg = 0x7f0700d5;

		public static int notification_bg_low = 0x7f0700d6;

		public static int notification_bg_low_normal = 0x7f0700d7;

		public static int notification_bg_low_pressed = 0x7f0700d8;

		public static int notification_bg_normal = 0x7f0700d9;

		public static int notification_bg_normal_pressed = 0x7f0700da;

		public static int notification_icon_background = 0x7f0700db;

		public static int notification_template_icon_bg = 0x7f0700dc;

		public static int notification_template_icon_low_bg = 0x7f0700dd;

		public static int notification_tile_bg = 0x7f0700de;

		public static int notify_panel_notification_icon_bg = 0x7f0700df;

	}

	public final static class id {

		private id() { }

		public static int action_container = 0x7f090037;

		public static int action_divider = 0x7f090039;

		public static int action_image = 0x7f09003a;

		public static int action_text = 0x7f090041;

		public static int actions = 0x7f090042;

		public static int async = 0x7f09006c;

		public static int blocking = 0x7f09007c;

		public static int chronometer = 0x7f090098;

		public static int forever = 0x7f0900dd;

		public static int icon = 0x7f0900eb;

		public static int icon_group = 0x7f0900ec;

		public static int info = 0x7f0900f6;

		public static int italic = 0x7f0900fc;

		public static int item_touch_helper_previous_elevation = 0x7f0900fd;

		public static int line1 = 0x7f090105;

		public static int line3 = 0x7f090106;

		public static int normal = 0x7f090129;

		public static int notification_background = 0x7f09012b;

		public static int notification_main_column = 0x7f09012e;

		public static int notification_main_column_container = 0x7f09012f;

		public static int right_icon = 0x7f090150;

		public static int right_side = 0x7f090151;

		public static int text = 0x7f090197;

		public static int text2 = 0x7f090198;

		public static int time = 0x7f0901a2;

		public static int title = 0x7f0901a3;

    }

	public final static class integer {

		private integer() { }

		public static int status_bar_notification_info_maxnum = 0x7f0a0005;

    }

	public final static class layout {

		private layout() { }

		public static int notification_action = 0x7f0c0045;

		public static int notification_action_tombstone = 0x7f0c0046;

		public static int notification_template_custom_big = 0x7f0c004d;

		public static int notification_template_icon_group = 0x7f0c004e;

		public static int notification_template_part_chronometer = 0x7f0c0052;

		public static int notification_template_part_time = 0x7f0c0053;

    }

	public final static class string {

		private string() { }

		public static int status_bar_notification_info_overflow = 0x7f100087;

    }

	public final static class style {

		private style() { }

		public static int TextAppearance_Compat_Notification = 0x7f1100f3;

		public static int TextAppearance_Compat_Notification_Info = 0x7f1100f4;

		public static int TextAppearance_Compat_Notification_Line2 = 0x7f1100f6;

		public static int TextAppearance_Compat_Notification_Time = 0x7f1100f9;

		public static int TextAppearance_Compat_Notification_Title = 0x7f1100fb;

		public static int Widget_Compat_NotificationActionContainer = 0x7f11016e;

		public static int Widget_Compat_NotificationActionText = 0x7f11016f;

    }

	public final static class styleable {

		private styleable() { }

		public static int[] FontFamily = { 0x7f0300f9, 0x7f0300fa, 0x7f0300fb, 0x7f0300fc, 0x7f0300fd, 0x7f0300fe, 0x7f0300ff };

		public static int FontFamilyFont_android_font = 0;

		public static int FontFamilyFont_android_fontStyle = 2;

		public static int FontFamilyFont_android_fontVariationSettings = 4;

		public static int FontFamilyFont_android_fontWeight = 1;

		public static int FontFamilyFont_android_ttcIndex = 3;

		public static int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0300f7, 0x7f030100, 0x7f030101, 0x7f030102, 0x7f030247 };

		public static int FontFamilyFont_font = 5;

		public static int FontFamilyFont_fontStyle = 6;

		public static int FontFamilyFont_fontVariationSettings = 7;

		public static int FontFamilyFont_fontWeight = 8;

		public static int FontFamilyFont_ttcIndex = 9;

		public static int FontFamily_fontProviderAuthority = 0;

		public static int FontFamily_fontProviderCerts = 1;

		public static int FontFamily_fontProviderFetchStrategy = 2;

		public static int FontFamily_fontProviderFetchTimeout = 3;

		public static int FontFamily_fontProviderPackage = 4;

		public static int FontFamily_fontProviderQuery = 5;

		public static int FontFamily_fontProviderSystemFontFamily = 6;

		public static int[] RecyclerView = { 0x010100c4, 0x010100f1, 0x7f0300de, 0x7f0300df, 0x7f0300e0, 0x7f0300e1, 0x7f0300e2, 0x7f030124, 0x7f0301d2, 0x7f0301e8, 0x7f0301f3 };

		public static int RecyclerView_android_descendantFocusability = 1;

		public static int RecyclerView_android_orientation = 0;

		public static int RecyclerView_fastScrollEnabled = 2;

		public static int RecyclerView_fastScrollHorizontalThumbDrawable = 3;

		public static int RecyclerView_fastScrollHorizontalTrackDrawable = 4;

		public static int RecyclerView_fastScrollVerticalThumbDrawable = 5;

		public static int RecyclerView_fastScrollVerticalTrackDrawable = 6;

		public static int RecyclerView_layoutManager = 7;

		public static int RecyclerView_reverseLayout = 8;

		public static int RecyclerView_spanCount = 9;

		public static int RecyclerView_stackFromEnd = 10;

    }
}
