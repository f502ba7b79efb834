/*
 * Maps grouped names onto generated R ids, so callers can name a resource through a group of this
 * class instead of R. Each group holds one resource type. Some groups copy R's own lowercase class
 * names (anim, dimen, id, layout, string), so AppResources.id.toolbar reads like R.id.toolbar;
 * others use suffixed names (AnimRes, ColorRes, IdRes, LayoutRes, StringRes). A field adds no
 * value of its own: it carries the int R gives that name, and a name found in two groups has the
 * same value in both.
 */
package flipboard.app;

/**
 * Holder of the resource ids that code in this app asks for under grouped names; each field is the
 * R value of the resource of the same name.
 */
public final class AppResources {

	/**
	 * Animation ids. fade_out is also in the lowercase anim group with the same value, so either
	 * one can be used.
	 */
	public static final class AnimRes {
		public static final int fade_out = R.anim.fade_out;
		public static final int slide_out_to_bottom = R.anim.slide_out_to_bottom;
		public static final int stay = R.anim.stay;
	}

	/**
	 * Color resource ids, not colors: a caller needs a Context or Resources to turn one into an
	 * ARGB int, and using the id itself as a color gives a wrong value.
	 */
	public static final class ColorRes {
		public static final int black = R.color.black;
		public static final int brand_red = R.color.brand_red;
		public static final int gray_90 = R.color.gray_90;
		public static final int gray_light = R.color.gray_light;
		public static final int true_black = R.color.true_black;
		public static final int white = R.color.white;
	}

	/**
	 * Dimension ids; the pixel size comes from the Resources of the running configuration, so it
	 * can differ between devices.
	 */
	public static final class Dimen {
		public static final int no_content_title_text_size_small = R.dimen.no_content_title_text_size_small;
	}

	/**
	 * Drawable ids, in a group named Drawable2 rather than after R.drawable; the values are still
	 * R.drawable ids.
	 */
	public static final class Drawable2 {
		public static final int avatar_default = R.drawable.avatar_default;
		public static final int follow_button = R.drawable.follow_button;
		public static final int rich_item_grey_selector = R.drawable.rich_item_grey_selector;
	}

	/**
	 * View ids for findViewById in the layouts. Here fragment_container is the view id; LayoutRes
	 * has a field of the same name that holds a layout id, which is a different value from another
	 * R class.
	 */
	public static final class IdRes {
		public static final int account_avatar = R.id.account_avatar;
		public static final int caption_layout = R.id.caption_layout;
		public static final int caption_text = R.id.caption_text;
		public static final int choose_link_web_view = R.id.choose_link_web_view;
		public static final int empty_view = R.id.empty_view;
		public static final int find_friends_button = R.id.find_friends_button;
		public static final int fragment_container = R.id.fragment_container;
		/**
		 * Fields in this group follow alphabetical order, as in the other groups, so a new id is
		 * easiest to find when added in order.
		 */
		public static final int link_post_button = R.id.link_post_button;
		public static final int metric_name = R.id.metric_name;
		public static final int metric_value = R.id.metric_value;
		public static final int no_content_busy = R.id.no_content_busy;
		public static final int no_content_button = R.id.no_content_button;
		public static final int no_content_subtitle = R.id.no_content_subtitle;
		public static final int no_content_text = R.id.no_content_text;
		public static final int notification_refresh_button = R.id.notification_refresh_button;
		public static final int notification_sub_sliding_tabs = R.id.notification_sub_sliding_tabs;
		public static final int notification_sub_tab_pager = R.id.notification_sub_tab_pager;
		public static final int notification_sub_tab_settings = R.id.notification_sub_tab_settings;
		public static final int notification_sub_tab_title = R.id.notification_sub_tab_title;
		public static final int notifications_list = R.id.notifications_list;
		public static final int search_edit_text = R.id.search_edit_text;
		public static final int settings_click_row_footer = R.id.settings_click_row_footer;
		public static final int settings_click_row_text = R.id.settings_click_row_text;
		public static final int settings_listview = R.id.settings_listview;
		public static final int similar_story_publisher = R.id.similar_story_publisher;
		public static final int similar_story_title = R.id.similar_story_title;
		public static final int similar_story_view = R.id.similar_story_view;
		public static final int swipe_container = R.id.swipe_container;
		/**
		 * title and toolbar are generic ids that several layouts may share; a lookup finds
		 * whichever view carries the id inside the view it is called on.
		 */
		public static final int title = R.id.title;
		public static final int toolbar = R.id.toolbar;
		public static final int triangle = R.id.triangle;
		public static final int vast_call_to_action = R.id.vast_call_to_action;
		public static final int vast_video_caption = R.id.vast_video_caption;
		public static final int vast_video_label = R.id.vast_video_label;
		public static final int video_landscape_layout = R.id.video_landscape_layout;
		public static final int web_loading_progress = R.id.web_loading_progress;
	}

	/**
	 * Layout ids for inflating or for setContentView.
	 */
	public static final class LayoutRes {
		public static final int activity_web_view = R.layout.activity_web_view;
		public static final int fragment_container = R.layout.fragment_container;
		public static final int fragment_container_with_toolbar = R.layout.fragment_container_with_toolbar;
		public static final int notifications_fragment_layout = R.layout.notifications_fragment_layout;
		public static final int notifications_shared_with_you_fragment_layout = R.layout.notifications_shared_with_you_fragment_layout;
		public static final int notifications_sub_tabs = R.layout.notifications_sub_tabs;
		public static final int profile_metric_bar_item = R.layout.profile_metric_bar_item;
		public static final int settings_click_row = R.layout.settings_click_row;
		public static final int settings_row_header = R.layout.settings_row_header;
		public static final int settings_screen = R.layout.settings_screen;
		public static final int similar_story = R.layout.similar_story;
		public static final int similar_story_header = R.layout.similar_story_header;
		public static final int vast_label = R.layout.vast_label;
		public static final int video_landscape = R.layout.video_landscape;
	}

	/**
	 * String ids. They resolve through getString in the current locale, so text should be read at
	 * runtime rather than kept from an earlier lookup.
	 */
	public static final class StringRes {
		public static final int find_people_to_follow_button = R.string.find_people_to_follow_button;
		public static final int fl_account_reason_invalid_characters = R.string.fl_account_reason_invalid_characters;
		public static final int fl_account_reason_required = R.string.fl_account_reason_required;
		public static final int fl_account_reason_taken = R.string.fl_account_reason_taken;
		public static final int fl_account_reason_too_long = R.string.fl_account_reason_too_long;
		public static final int fl_account_reason_too_short = R.string.fl_account_reason_too_short;
		public static final int fl_account_username_status_available = R.string.fl_account_username_status_available;
		public static final int fl_account_username_status_checking = R.string.fl_account_username_status_checking;
		public static final int fl_account_username_status_current = R.string.fl_account_username_status_current;
		public static final int flip_feed_empty_placeholder = R.string.flip_feed_empty_placeholder;
		public static final int hidden_items_alert_title = R.string.hidden_items_alert_title;
		public static final int hidden_items_message = R.string.hidden_items_message;
		public static final int loading = R.string.loading;
		public static final int magazine_empty_state_description = R.string.magazine_empty_state_description;
		public static final int magazine_empty_state_title = R.string.magazine_empty_state_title;
		public static final int manage_muted_sources_button = R.string.manage_muted_sources_button;
		public static final int network_not_available = R.string.network_not_available;
		public static final int no_shared_articles_title = R.string.no_shared_articles_title;
		public static final int optional = R.string.optional;
		/**
		 * This string is read with getString, which takes format arguments when the text has
		 * placeholders.
		 */
		public static final int posted_by_format = R.string.posted_by_format;
		public static final int settings_daydream = R.string.settings_daydream;
		public static final int settings_daydream_auto_update = R.string.settings_daydream_auto_update;
		public static final int settings_daydream_auto_update_always = R.string.settings_daydream_auto_update_always;
		public static final int settings_daydream_auto_update_wifi = R.string.settings_daydream_auto_update_wifi;
		public static final int toc_no_items_error_msg = R.string.toc_no_items_error_msg;
		public static final int view = R.string.view;
		public static final int widget_config_never = R.string.widget_config_never;
	}

	/**
	 * The lowercase groups stand beside the suffixed ones. A resource named in both, such as
	 * fade_out here and in AnimRes, has one R value, so mixing the groups at call sites gives
	 * identical results.
	 */
	public static final class anim {
		public static final int fade_in = R.anim.fade_in;
		public static final int fade_out = R.anim.fade_out;
	}

	/**
	 * Dimension id, from the same R.dimen class as the Dimen group.
	 */
	public static final class dimen {
		public static final int facepile_border_thickness = R.dimen.facepile_border_thickness;
	}

	/**
	 * Also R.id values. toolbar here equals IdRes.toolbar, so code using either group finds the
	 * same view.
	 */
	public static final class id {
		public static final int first_launch_cover_sign_in = R.id.first_launch_cover_sign_in;
		public static final int first_launch_cover_swipe_or_sign_in = R.id.first_launch_cover_swipe_or_sign_in;
		public static final int first_launch_flipboard_logo = R.id.first_launch_flipboard_logo;
		public static final int first_run_categories_grid = R.id.first_run_categories_grid;
		public static final int first_run_done_button = R.id.first_run_done_button;
		public static final int first_run_terms = R.id.first_run_terms;
		public static final int loading_indicator_spinner = R.id.loading_indicator_spinner;
		public static final int loading_indicator_with_text = R.id.loading_indicator_with_text;
		public static final int magazine_tile_icons_right_spacer = R.id.magazine_tile_icons_right_spacer;
		public static final int magazine_tile_image = R.id.magazine_tile_image;
		public static final int magazine_tile_options = R.id.magazine_tile_options;
		public static final int magazine_tile_private_icon = R.id.magazine_tile_private_icon;
		public static final int magazine_tile_subtitle = R.id.magazine_tile_subtitle;
		public static final int magazine_tile_title = R.id.magazine_tile_title;
		public static final int magazine_tile_type_icon = R.id.magazine_tile_type_icon;
		public static final int private_magazine_accept_cover_author = R.id.private_magazine_accept_cover_author;
		public static final int private_magazine_accept_cover_avatar = R.id.private_magazine_accept_cover_avatar;
		public static final int private_magazine_accept_cover_image = R.id.private_magazine_accept_cover_image;
		public static final int private_magazine_accept_cover_layout = R.id.private_magazine_accept_cover_layout;
		public static final int private_magazine_accept_cover_title = R.id.private_magazine_accept_cover_title;
		public static final int toolbar = R.id.toolbar;
		public static final int web_preview = R.id.web_preview;
	}

	/**
	 * Layout ids. detail_item_web and detail_item_web_tablet are two separate layouts, and the
	 * caller picks one of them.
	 */
	public static final class layout {
		public static final int detail_item_web = R.layout.detail_item_web;
		public static final int detail_item_web_tablet = R.layout.detail_item_web_tablet;
		public static final int first_launch_cover_categories = R.layout.first_launch_cover_categories;
		public static final int first_run_pick_categories = R.layout.first_run_pick_categories;
		public static final int magazine_tile = R.layout.magazine_tile;
		public static final int private_group_magazine_accept_invite_cover = R.layout.private_group_magazine_accept_invite_cover;
	}

	/**
	 * String ids read with getString like those in StringRes; next_button and
	 * accepting_contributor_invite appear only in this group.
	 */
	public static final class string {
		public static final int accepting_contributor_invite = R.string.accepting_contributor_invite;
		public static final int next_button = R.string.next_button;
	}
}
