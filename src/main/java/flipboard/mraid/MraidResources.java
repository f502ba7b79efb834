/*
 * Holds fixed integer identifiers for drawables, dimensions and animations, grouped into one
 * nested class per kind so callers can write names such as MraidResources.DrawableRes.mraid_close.
 * Nothing here reads or resolves these values; the file is pure data. Every field is a static
 * final int with a literal value, so Java inlines it into any class that reads it. A changed value
 * therefore reaches only code that is compiled afterwards.
 */
package flipboard.mraid;

/**
 * The class is final and has only static nested classes, so it acts as a namespace and cannot be
 * subclassed.
 */
public final class MraidResources {
    /**
     * Drawable identifiers. Every value in this group is distinct, so any two names here can be
     * told apart by value, for example in switch case labels.
     */
    public final static class DrawableRes {
        public final static int ic_vast_pause=2131231124;
        public final static int ic_vast_play=2131231125;
        public final static int gray_line=2131231025;
        public final static int light_gray_line=2131231146;
        /**
         * mraid_close, mraid_icon_clear and mraid_icon_clear_down have three consecutive values,
         * 2131231174 to 2131231176.
         */
        public final static int mraid_close=2131231174;
        public final static int mraid_icon_clear=2131231175;
        public final static int mraid_icon_clear_down=2131231176;
        public final static int white_line=2131231285;
        public final static int white_scrubber_progress=2131231286;
        public final static int rich_item_grey_selector=2131231225;
        public final static int rich_item_white_selector=2131231226;
        public final static int white_circle=2131231284;
        public final static int notification_action_background=2131231178;
        public final static int notification_bg=2131231179;
        public final static int notification_bg_low=2131231180;
        public final static int notification_bg_low_normal=2131231181;
        public final static int notification_bg_low_pressed=2131231182;
        public final static int notification_bg_normal=2131231183;
        public final static int notification_bg_normal_pressed=2131231184;
        public final static int notification_icon_background=2131231185;
        public final static int notification_template_icon_bg=2131231186;
        public final static int notification_template_icon_low_bg=2131231187;
        public final static int notification_tile_bg=2131231188;
        public final static int notify_panel_notification_icon_bg=2131231190;
    }

    /**
     * Dimension identifiers, not in numeric order: notification_subtext_size (2131165536) comes
     * before notification_small_icon_background_padding (2131165534). Do not rely on declaration
     * order when adding or searching for a value.
     */
    public final static class DimenRes {
        public final static int compat_button_inset_horizontal_material=2131165337;
        public final static int compat_button_inset_vertical_material=2131165338;
        public final static int compat_button_padding_horizontal_material=2131165339;
        public final static int compat_button_padding_vertical_material=2131165340;
        public final static int compat_control_corner_material=2131165341;
        public final static int item_space=2131165469;
        public final static int notification_large_icon_height=2131165528;
        public final static int notification_large_icon_width=2131165529;
        public final static int notification_subtext_size=2131165536;
        public final static int notification_small_icon_background_padding=2131165534;
        public final static int notification_small_icon_size_as_large=2131165535;
        public final static int notification_action_icon_size=2131165524;
        public final static int notification_action_text_size=2131165525;
        public final static int notification_big_circle_margin=2131165526;
        public final static int notification_content_margin_start=2131165527;
        public final static int notification_right_icon_size=2131165532;
        public final static int notification_main_column_padding_top=2131165530;
        public final static int notification_media_narrow_margin=2131165531;
        public final static int notification_right_side_padding_top=2131165533;
        public final static int fastscroll_default_thickness=2131165411;
        public final static int fastscroll_margin=2131165412;
        public final static int fastscroll_minimum_range=2131165413;
        public final static int item_touch_helper_max_drag_scroll_per_frame=2131165477;
        public final static int item_touch_helper_swipe_escape_max_velocity=2131165478;
        public final static int item_touch_helper_swipe_escape_velocity=2131165479;
        public final static int notification_top_pad=2131165537;
        public final static int notification_top_pad_large_text=2131165538;
    }

    /**
     * Holds the two animation identifiers, whose values differ by one: mraid_slide_down is
     * 2130771991 and mraid_slide_up is 2130771992.
     */
    public final static class AnimRes {
        public final static int mraid_slide_down=2130771991;
        public final static int mraid_slide_up=2130771992;
    }
}
