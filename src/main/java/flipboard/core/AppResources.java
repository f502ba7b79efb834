/*
 * Gathers int constants into nested holder classes so callers can write names such as
 * AppResources.ColorRes.black. Each field copies the R member of the same name from the matching R
 * group, and no holder has methods or state beyond these constants. Some groups are split over two
 * holders: R.color over ColorRes and color, R.drawable over Drawable2 and DrawableRes, R.id over
 * IdRes and id, and R.layout over LayoutRes and layout. R is used without an import, so the name
 * resolves within package flipboard.core.
 */
package flipboard.core;

/**
 * Holder of the resource ids that code in this app asks for under grouped names; each field is the
 * R value of the resource of the same name.
 */
public final class AppResources {

	/**
	 * The only holder reading R.anim. Its single field is static, so callers read it through the
	 * nested class and never need an AppResources instance.
	 */
	public static final class AnimRes {
		public static final int fade_in = R.anim.fade_in;
	}

	/**
	 * Copies of R.color members, kept in alphabetical order, an order every holder here follows.
	 * If a member is renamed or removed on the R side, this line stops compiling, so entries here
	 * must change together with R.
	 */
	public static final class ColorRes {
		public static final int background_light = R.color.background_light;
		public static final int black = R.color.black;
		public static final int brand_red = R.color.brand_red;
		public static final int lightgray_background = R.color.lightgray_background;
		public static final int text_black = R.color.text_black;
		public static final int text_lightgray = R.color.text_lightgray;
		public static final int text_white = R.color.text_white;
		public static final int true_black = R.color.true_black;
	}

	/**
	 * The largest holder, mirroring R.dimen. Names share prefixes such as section_item_ and
	 * section_post_title_, so with the alphabetical order related entries sit next to each other.
	 */
	public static final class Dimen {
		public static final int action_bar_height = R.dimen.action_bar_height;
		public static final int attribution_status_body = R.dimen.attribution_status_body;
		public static final int default_flagged_text_size = R.dimen.default_flagged_text_size;
		public static final int item_divider_thickness = R.dimen.item_divider_thickness;
		public static final int item_space = R.dimen.item_space;
		public static final int item_space_overflow = R.dimen.item_space_overflow;
		public static final int section_item_between = R.dimen.section_item_between;
		public static final int section_item_image_page_margin = R.dimen.section_item_image_page_margin;
		public static final int section_item_outside = R.dimen.section_item_outside;
		public static final int section_item_text_excerpt = R.dimen.section_item_text_excerpt;
		public static final int section_item_text_excerpt_large = R.dimen.section_item_text_excerpt_large;
		public static final int section_item_text_normal = R.dimen.section_item_text_normal;
		public static final int section_item_text_small = R.dimen.section_item_text_small;
		public static final int section_post_title_large = R.dimen.section_post_title_large;
		public static final int section_post_title_small_tablet = R.dimen.section_post_title_small_tablet;
		public static final int section_post_title_tiny = R.dimen.section_post_title_tiny;
		public static final int section_status_text_large = R.dimen.section_status_text_large;
		public static final int section_status_text_small = R.dimen.section_status_text_small;
		public static final int small_flagged_text_size = R.dimen.small_flagged_text_size;
		public static final int spacing_10 = R.dimen.spacing_10;
		public static final int text_size_medium = R.dimen.text_size_medium;
	}

	/**
	 * Holds R.drawable members. DrawableRes reads the same group, and no name appears in both, so
	 * each drawable is found in exactly one of the two holders.
	 */
	public static final class Drawable2 {
		public static final int flipboard_status_bar = R.drawable.flipboard_status_bar;
		public static final int ic_section_content_guide = R.drawable.ic_section_content_guide;
		public static final int material_share_white_24dp = R.drawable.material_share_white_24dp;
		public static final int top_text_gradient = R.drawable.top_text_gradient;
	}

	/**
	 * The second R.drawable holder, with one member that Drawable2 does not have.
	 */
	public static final class DrawableRes {
		public static final int fl_app_icon = R.drawable.fl_app_icon;
	}

	/**
	 * Mirrors R.id. None of its names repeat in the lowercase id holder, which also reads R.id, so
	 * a lookup has to pick the holder that has the name.
	 */
	public static final class IdRes {
		public static final int audio_controls = R.id.audio_controls;
		public static final int bottom_sheet_content_view = R.id.bottom_sheet_content_view;
		public static final int bottom_sheet_done_button = R.id.bottom_sheet_done_button;
		public static final int fragment_container = R.id.fragment_container;
		public static final int header_drop_arrow = R.id.header_drop_arrow;
		public static final int header_title = R.id.header_title;
		public static final int header_title_image = R.id.header_title_image;
		public static final int magazine_tile_options = R.id.magazine_tile_options;
		public static final int menu_flip_compose = R.id.menu_flip_compose;
		public static final int removed_text = R.id.removed_text;
		public static final int section_block_user_toggle = R.id.section_block_user_toggle;
		public static final int section_edit_magazine = R.id.section_edit_magazine;
		public static final int section_item_prominence_override = R.id.section_item_prominence_override;
		public static final int section_mute_user = R.id.section_mute_user;
		public static final int section_open_search = R.id.section_open_search;
		public static final int section_remove_self_as_contributor = R.id.section_remove_self_as_contributor;
		public static final int section_report_user = R.id.section_report_user;
		public static final int section_reset_cover_magazine = R.id.section_reset_cover_magazine;
		public static final int section_share_section = R.id.section_share_section;
		public static final int section_shopping_cart = R.id.section_shopping_cart;
		public static final int settings_click_row_checkbox = R.id.settings_click_row_checkbox;
		public static final int settings_click_row_footer = R.id.settings_click_row_footer;
		public static final int settings_click_row_image = R.id.settings_click_row_image;
		public static final int settings_click_row_text = R.id.settings_click_row_text;
		public static final int settings_listview = R.id.settings_listview;
		public static final int title = R.id.title;
		public static final int toolbar = R.id.toolbar;
	}

	/**
	 * Mirrors R.layout. The lowercase layout holder reads the same group under names not found
	 * here.
	 */
	public static final class LayoutRes {
		public static final int action_list_info_header = R.layout.action_list_info_header;
		public static final int bottom_sheet_content_view = R.layout.bottom_sheet_content_view;
		public static final int flagged_item = R.layout.flagged_item;
		public static final int fragment_container_with_toolbar_inverted = R.layout.fragment_container_with_toolbar_inverted;
		public static final int section_header = R.layout.section_header;
		public static final int section_title_view = R.layout.section_title_view;
		public static final int settings_click_row = R.layout.settings_click_row;
		public static final int settings_row_header = R.layout.settings_row_header;
		public static final int settings_screen = R.layout.settings_screen;
		public static final int toolbar_inverted = R.layout.toolbar_inverted;
		public static final int toolbar_regular = R.layout.toolbar_regular;
	}

	/**
	 * The only holder for R.menu, with one member.
	 */
	public static final class MenuRes {
		public static final int section_screen = R.menu.section_screen;
	}

	/**
	 * Mirrors R.string. Names that differ only by a suffix, such as add_section_msg and
	 * add_section_msg_format, are separate R members, and each needs its own line here.
	 */
	public static final class StringRes {
		public static final int add_section_msg = R.string.add_section_msg;
		public static final int add_section_msg_format = R.string.add_section_msg_format;
		public static final int add_section_title = R.string.add_section_title;
		public static final int block_user_with_name = R.string.block_user_with_name;
		public static final int cancel_button = R.string.cancel_button;
		public static final int flipboard_app_title = R.string.flipboard_app_title;
		public static final int just_now = R.string.just_now;
		public static final int n_d_format = R.string.n_d_format;
		public static final int n_h_format = R.string.n_h_format;
		public static final int n_m_format = R.string.n_m_format;
		public static final int permission_denied = R.string.permission_denied;
		public static final int prominence_override_auto_density = R.string.prominence_override_auto_density;
		public static final int prominence_override_density_display = R.string.prominence_override_density_display;
		public static final int prominence_override_density_global = R.string.prominence_override_density_global;
		public static final int prominence_override_density_section = R.string.prominence_override_density_section;
		public static final int prominence_override_high_density = R.string.prominence_override_high_density;
		public static final int prominence_override_low_density = R.string.prominence_override_low_density;
		public static final int prominence_override_same_as_everywhere = R.string.prominence_override_same_as_everywhere;
		public static final int publisher_author_attribution_format = R.string.publisher_author_attribution_format;
		public static final int save_image_cancel = R.string.save_image_cancel;
		public static final int save_image_loading = R.string.save_image_loading;
		public static final int save_image_success = R.string.save_image_success;
		public static final int settings_notifications_title = R.string.settings_notifications_title;
		public static final int settings_vc_title = R.string.settings_vc_title;
		public static final int share_button = R.string.share_button;
		public static final int share_file_provider_authorities = R.string.share_file_provider_authorities;
		public static final int social_button_follow = R.string.social_button_follow;
		public static final int sponsored_title = R.string.sponsored_title;
		public static final int story_hidden_label_title = R.string.story_hidden_label_title;
		public static final int toc_magazine_byline = R.string.toc_magazine_byline;
		public static final int unblock_user_with_name = R.string.unblock_user_with_name;
		public static final int yesterday = R.string.yesterday;
	}

	/**
	 * A lowercase second holder for R.color. gray40 is only here, not in ColorRes.
	 */
	public static final class color {
		public static final int gray40 = R.color.gray40;
	}

	/**
	 * A lowercase second holder for R.id. It shares no names with IdRes, so each id is reachable
	 * from only one of the two.
	 */
	public static final class id {
		public static final int bag_board_search_field = R.id.bag_board_search_field;
		public static final int bag_board_source_check = R.id.bag_board_source_check;
		public static final int bag_board_source_image = R.id.bag_board_source_image;
		public static final int bag_board_source_subtitle = R.id.bag_board_source_subtitle;
		public static final int bag_board_source_title = R.id.bag_board_source_title;
		public static final int bag_board_sources_recyclerview = R.id.bag_board_sources_recyclerview;
		public static final int package_group_header_subtitle = R.id.package_group_header_subtitle;
		public static final int package_group_header_title = R.id.package_group_header_title;
		public static final int package_item_intro_author_description = R.id.package_item_intro_author_description;
		public static final int package_item_intro_author_name = R.id.package_item_intro_author_name;
		public static final int package_item_intro_text = R.id.package_item_intro_text;
	}

	/**
	 * A lowercase second holder for R.layout. It shares no names with LayoutRes.
	 */
	public static final class layout {
		public static final int bag_board_source = R.layout.bag_board_source;
		public static final int bag_board_sources = R.layout.bag_board_sources;
		public static final int package_group_header = R.layout.package_group_header;
		public static final int package_item_intro = R.layout.package_item_intro;
		public static final int package_item_post_large = R.layout.package_item_post_large;
		public static final int package_item_post_medium = R.layout.package_item_post_medium;
		public static final int package_item_post_small = R.layout.package_item_post_small;
		public static final int package_item_section_large = R.layout.package_item_section_large;
		public static final int package_item_section_medium = R.layout.package_item_section_medium;
		public static final int package_item_section_small = R.layout.package_item_section_small;
		public static final int package_item_status_small = R.layout.package_item_status_small;
	}
}
