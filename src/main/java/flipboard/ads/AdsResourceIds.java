/*
 * Holds fixed integer resource ids for the ads module, grouped into nested classes by resource
 * kind. Each constant is a static final int with a literal value. Java inlines such constants into
 * the code that uses them, so changing a value needs that code to be rebuilt too. Within each
 * group the values are listed in rising order, with no repeats.
 */
package flipboard.ads;

/**
 * Resource ids used by the ads module.
 */
public final class AdsResourceIds {

	/**
	 * View ids looked up from the ads module's layouts, such as the media controller's play, seek
	 * bar and time views and the notification columns.
	 */
	public static final class CommonResourceIds {
		/**
		 * The names here are kept as they are, since code elsewhere may find views by these
		 * constants.
		 */
		public static final int action_container = 2131296304;
		public static final int action_divider = 2131296306;
		public static final int action_image = 2131296307;
		public static final int action_text = 2131296317;
		public static final int actions = 2131296323;
		public static final int async = 2131296359;
		public static final int blocking = 2131296432;
		public static final int bottom = 2131296444;
		public static final int chronometer = 2131296506;
		public static final int end = 2131296673;
		public static final int forever = 2131296788;
		public static final int icon = 2131296850;
		public static final int icon_group = 2131296857;
		public static final int info = 2131296866;
		public static final int italic = 2131296878;
		public static final int item_touch_helper_previous_elevation = 2131296939;
		public static final int left = 2131296952;
		public static final int line1 = 2131296956;
		public static final int line3 = 2131296957;
		/**
		 * These three ids come in a row and belong to the media controller views.
		 */
		public static final int media_controller_play = 2131297020;
		public static final int media_controller_seek_bar = 2131297021;
		public static final int media_controller_time = 2131297022;
		public static final int none = 2131297060;
		public static final int normal = 2131297061;
		public static final int notification_background = 2131297062;
		public static final int notification_main_column = 2131297067;
		public static final int notification_main_column_container = 2131297068;
		public static final int right = 2131297222;
		public static final int right_icon = 2131297225;
		public static final int right_side = 2131297226;
		public static final int start = 2131297428;
		public static final int tag_transition_group = 2131297474;
		public static final int text = 2131297477;
		public static final int text2 = 2131297478;
		public static final int time = 2131297492;
		public static final int title = 2131297493;
		public static final int top = 2131297528;
	}

	/**
	 * Drawable ids for lines, notification backgrounds, item selectors and the play and pause
	 * icons.
	 */
	public static final class DrawableResourceIds {
		public static final int gray_line = 2131231025;
		/**
		 * The play and pause drawables come next to each other.
		 */
		public static final int ic_vast_pause = 2131231124;
		public static final int ic_vast_play = 2131231125;
		public static final int light_gray_line = 2131231146;
		public static final int notification_action_background = 2131231178;
		public static final int notification_bg = 2131231179;
		public static final int notification_bg_low = 2131231180;
		public static final int notification_bg_low_normal = 2131231181;
		public static final int notification_bg_low_pressed = 2131231182;
		public static final int notification_bg_normal = 2131231183;
		public static final int notification_bg_normal_pressed = 2131231184;
		public static final int notification_icon_background = 2131231185;
		public static final int notification_template_icon_bg = 2131231186;
		public static final int notification_template_icon_low_bg = 2131231187;
		public static final int notification_tile_bg = 2131231188;
		public static final int notify_panel_notification_icon_bg = 2131231190;
		public static final int rich_item_grey_selector = 2131231225;
		public static final int rich_item_white_selector = 2131231226;
		public static final int white_circle = 2131231284;
		public static final int white_line = 2131231285;
		public static final int white_scrubber_progress = 2131231286;
	}

	/**
	 * This group holds a single id.
	 */
	public static final class OmsdkResourceIds {
		public static final int omsdk_v1 = 2131755008;
	}

	/**
	 * Layout ids for the media controller and for the notification templates and their parts.
	 */
	public static final class MediaControllerResourceIds {
		public static final int media_controller = 2131493151;
		public static final int notification_action = 2131493163;
		public static final int notification_action_tombstone = 2131493164;
		public static final int notification_template_custom_big = 2131493171;
		public static final int notification_template_icon_group = 2131493172;
		public static final int notification_template_part_chronometer = 2131493176;
		public static final int notification_template_part_time = 2131493177;
	}
}
