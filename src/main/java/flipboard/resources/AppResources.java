/*
 * Groups the resource ids of flipboard.resources.R under nested classes named by resource kind, in
 * the same shape as flipboard.res.AppResources but with its own fields and its own R. Every field
 * is public static final and is set from the R field of the same name, with no methods and no
 * other state. Because both classes are named AppResources, one source file cannot import both by
 * simple name, so code that needs both has to write at least one with its package. Some ids sit in
 * two classes here too, such as avatar_default in Drawable2 and Drawables.
 */
package flipboard.resources;

/**
 * Holder of the resource ids that code in this app asks for under grouped names; each field is the
 * R value of the resource of the same name.
 */
public final class AppResources {

	/**
	 * Only fade_in and fade_out. They read flipboard.resources.R, so they are separate fields from
	 * the like-named ones in flipboard.res.AppResources.AnimRes, even where the resource names
	 * match.
	 */
	public static final class AnimRes {
		public static final int fade_in = R.anim.fade_in;
		public static final int fade_out = R.anim.fade_out;
	}

	/**
	 * Array resource ids, read with Resources.getStringArray, getTextArray or getIntArray
	 * depending on how each array is declared. The field holds the array's id, not its contents.
	 */
	public static final class ArrayRes {
		public static final int pref_data_usage = R.array.pref_data_usage;
		public static final int pref_widget_updates = R.array.pref_widget_updates;
	}

	/**
	 * Color ids, resolved with Resources.getColor or ContextCompat.getColor. white and white_70
	 * are separate entries, and nothing here derives one from the other.
	 */
	public static final class ColorRes {
		public static final int background_light = R.color.background_light;
		public static final int black = R.color.black;
		public static final int brand_red = R.color.brand_red;
		public static final int gray = R.color.gray;
		public static final int gray_medium = R.color.gray_medium;
		/**
		 * true_black and black are two R.color entries with two ids; equal names in the other
		 * AppResources read a different R.
		 */
		public static final int true_black = R.color.true_black;
		public static final int white = R.color.white;
		public static final int white_70 = R.color.white_70;
	}

	/**
	 * Dimension ids. For a dimension of 2.5 px, Resources.getDimensionPixelSize rounds to 3 while
	 * getDimensionPixelOffset truncates to 2, so the getter a caller uses changes the pixel
	 * result.
	 */
	public static final class Dimen {
		public static final int header_title_minimum = R.dimen.header_title_minimum;
		public static final int home_carousel_header_profile_icon_size = R.dimen.home_carousel_header_profile_icon_size;
		public static final int item_space_very_small = R.dimen.item_space_very_small;
		public static final int profile_avatar_size = R.dimen.profile_avatar_size;
		public static final int search_result_item_image_size = R.dimen.search_result_item_image_size;
		public static final int small_icon_size = R.dimen.small_icon_size;
		public static final int topic_grid_spacing = R.dimen.topic_grid_spacing;
	}

	/**
	 * A separate class holding the single id spacing_16. It is not a copy of Dimen, whose names
	 * are all different.
	 */
	public static final class Dimens {
		public static final int spacing_16 = R.dimen.spacing_16;
	}

	/**
	 * Drawable ids, for ContextCompat.getDrawable or ImageView.setImageResource. Pairs such as
	 * actionbar_like_like and actionbar_liked are separate resources, and choosing between them is
	 * not done by this class.
	 */
	public static final class Drawable2 {
		public static final int actionbar_comment = R.drawable.actionbar_comment;
		public static final int actionbar_like_like = R.drawable.actionbar_like_like;
		public static final int actionbar_like_plus = R.drawable.actionbar_like_plus;
		public static final int actionbar_like_star = R.drawable.actionbar_like_star;
		public static final int actionbar_liked = R.drawable.actionbar_liked;
		public static final int actionbar_plussed = R.drawable.actionbar_plussed;
		public static final int actionbar_reblog = R.drawable.actionbar_reblog;
		public static final int actionbar_reply = R.drawable.actionbar_reply;
		public static final int actionbar_retweet = R.drawable.actionbar_retweet;
		public static final int actionbar_starred = R.drawable.actionbar_starred;
		/**
		 * Drawables.avatar_default is set from the same R.drawable.avatar_default, so either path
		 * gives the same id.
		 */
		public static final int avatar_default = R.drawable.avatar_default;
		public static final int ic_like_filled = R.drawable.ic_like_filled;
		public static final int ic_like_tall = R.drawable.ic_like_tall;
		public static final int ic_like_tall_filled = R.drawable.ic_like_tall_filled;
		public static final int icon_profile_down = R.drawable.icon_profile_down;
		public static final int light_gray_box = R.drawable.light_gray_box;
		/**
		 * The social_ drawables are a separate set of ids from the actionbar_ ones, even where the
		 * names end alike, such as social_reply and actionbar_reply.
		 */
		public static final int social_comment = R.drawable.social_comment;
		public static final int social_flip = R.drawable.social_flip;
		public static final int social_like = R.drawable.social_like;
		public static final int social_plus = R.drawable.social_plus;
		public static final int social_reblog = R.drawable.social_reblog;
		public static final int social_reply = R.drawable.social_reply;
		public static final int social_retweet = R.drawable.social_retweet;
		public static final int social_star = R.drawable.social_star;
	}

	/**
	 * Holds only avatar_default, the same R field that Drawable2.avatar_default reads.
	 */
	public static final class Drawables {
		public static final int avatar_default = R.drawable.avatar_default;
	}

	/**
	 * View ids for findViewById, which returns null when the searched view tree lacks the id. Id
	 * and IdRes share no name, so a lookup has to use the class that holds the name it needs.
	 */
	public static final class Id {
		public static final int attribution_flipped = R.id.attribution_flipped;
		public static final int author_text = R.id.author_text;
		public static final int debug_area = R.id.debug_area;
		public static final int debug_area_label = R.id.debug_area_label;
		public static final int debug_attachment = R.id.debug_attachment;
		public static final int debug_description = R.id.debug_description;
		public static final int debug_locale = R.id.debug_locale;
		public static final int debug_reporter = R.id.debug_reporter;
		public static final int debug_repro = R.id.debug_repro;
		public static final int debug_summary = R.id.debug_summary;
		public static final int debug_type = R.id.debug_type;
		public static final int debug_username_loading = R.id.debug_username_loading;
		public static final int debug_username_status = R.id.debug_username_status;
		public static final int flipped_author_name = R.id.flipped_author_name;
		public static final int flipped_service_icon = R.id.flipped_service_icon;
		public static final int flipped_subtitle = R.id.flipped_subtitle;
		public static final int header_drop_arrow = R.id.header_drop_arrow;
		public static final int header_title = R.id.header_title;
		public static final int header_title_image = R.id.header_title_image;
		public static final int provenance = R.id.provenance;
		public static final int provenance_image = R.id.provenance_image;
		public static final int service_button = R.id.service_button;
		/**
		 * flipboard.res.AppResources.IdRes also has a service_icon, read from flipboard.res.R. The
		 * two fields come from different R classes.
		 */
		public static final int service_icon = R.id.service_icon;
		public static final int service_prompt_name = R.id.service_prompt_name;
		public static final int service_prompt_text1 = R.id.service_prompt_text1;
		public static final int service_prompt_text2 = R.id.service_prompt_text2;
		public static final int status_age = R.id.status_age;
		public static final int status_author = R.id.status_author;
		public static final int status_author_icon = R.id.status_author_icon;
		public static final int status_container_original = R.id.status_container_original;
		public static final int status_original_author_icon = R.id.status_original_author_icon;
	}

	/**
	 * More view ids. Like every field here, each is a bare int, so nothing checks that the caller
	 * searches a view tree that contains it.
	 */
	public static final class IdRes {
		/**
		 * Also a layout name in LayoutRes. This one reads R.id and that one reads R.layout, two
		 * ids of different kinds behind one name.
		 */
		public static final int board_related_topic_row_header = R.id.board_related_topic_row_header;
		public static final int chrome = R.id.chrome;
		public static final int close_corner = R.id.close_corner;
		public static final int download_button = R.id.download_button;
		public static final int edit_text = R.id.edit_text;
		public static final int edu_sheet_action_primary = R.id.edu_sheet_action_primary;
		public static final int edu_sheet_action_secondary = R.id.edu_sheet_action_secondary;
		public static final int edu_sheet_action_wrapper = R.id.edu_sheet_action_wrapper;
		public static final int edu_sheet_description = R.id.edu_sheet_description;
		public static final int edu_sheet_title = R.id.edu_sheet_title;
		public static final int flip_ui_commentary = R.id.flip_ui_commentary;
		public static final int flip_ui_layout = R.id.flip_ui_layout;
		public static final int flip_ui_share_facebook = R.id.flip_ui_share_facebook;
		public static final int flip_ui_share_twitter = R.id.flip_ui_share_twitter;
		/**
		 * The two loading_indicator ids are separate views. Finding one does not find the other.
		 */
		public static final int loading_indicator_spinner = R.id.loading_indicator_spinner;
		public static final int loading_indicator_with_text = R.id.loading_indicator_with_text;
		public static final int magazine_action_privacy_toggle = R.id.magazine_action_privacy_toggle;
		public static final int package_link_card_author = R.id.package_link_card_author;
		public static final int package_link_card_author_row = R.id.package_link_card_author_row;
		public static final int package_link_card_avatar = R.id.package_link_card_avatar;
		public static final int package_link_card_bottom_right_bracket = R.id.package_link_card_bottom_right_bracket;
		public static final int package_link_card_image = R.id.package_link_card_image;
		public static final int package_link_card_image_container = R.id.package_link_card_image_container;
		public static final int package_link_card_subtitle = R.id.package_link_card_subtitle;
		public static final int package_link_card_title = R.id.package_link_card_title;
		public static final int package_link_card_top_left_bracket = R.id.package_link_card_top_left_bracket;
		public static final int popup_root = R.id.popup_root;
		public static final int profile_header_avatar = R.id.profile_header_avatar;
		public static final int profile_header_avatar_placeholder = R.id.profile_header_avatar_placeholder;
		public static final int profile_header_bio = R.id.profile_header_bio;
		public static final int profile_header_card = R.id.profile_header_card;
		public static final int profile_header_followers_count = R.id.profile_header_followers_count;
		public static final int profile_header_followers_count_separator = R.id.profile_header_followers_count_separator;
		public static final int profile_header_name = R.id.profile_header_name;
		public static final int profile_header_username = R.id.profile_header_username;
		public static final int profile_header_username_and_followers_count = R.id.profile_header_username_and_followers_count;
		public static final int search_result_general_image_view = R.id.search_result_general_image_view;
		public static final int search_result_general_subtitle_text = R.id.search_result_general_subtitle_text;
		public static final int search_result_general_title_text = R.id.search_result_general_title_text;
		public static final int search_result_header_separator = R.id.search_result_header_separator;
		public static final int search_result_header_title = R.id.search_result_header_title;
		public static final int search_result_loading_spinner = R.id.search_result_loading_spinner;
		public static final int search_result_magazine_author_text = R.id.search_result_magazine_author_text;
		public static final int search_result_magazine_image_view = R.id.search_result_magazine_image_view;
		public static final int search_result_magazine_metrics_text = R.id.search_result_magazine_metrics_text;
		public static final int search_result_magazine_title_text = R.id.search_result_magazine_title_text;
		public static final int search_result_more_item_text = R.id.search_result_more_item_text;
		public static final int search_result_story_attribution_text = R.id.search_result_story_attribution_text;
		public static final int search_result_story_image_view = R.id.search_result_story_image_view;
		public static final int search_result_story_title_text = R.id.search_result_story_title_text;
		public static final int search_result_topic_tag = R.id.search_result_topic_tag;
		public static final int section_main_container = R.id.section_main_container;
		public static final int section_main_loading = R.id.section_main_loading;
		public static final int social_bar = R.id.social_bar;
		/**
		 * flipboard.res.AppResources keeps its toolbar in the lower-case id class, not IdRes, and
		 * reads it from flipboard.res.R.
		 */
		public static final int toolbar = R.id.toolbar;
		/**
		 * topic_1 to topic_4 are four separate ids with no array over them. Code that walks them
		 * in order has to list all four, and a fifth would need both a new R id and a new field.
		 */
		public static final int topic_1 = R.id.topic_1;
		public static final int topic_2 = R.id.topic_2;
		public static final int topic_3 = R.id.topic_3;
		public static final int topic_4 = R.id.topic_4;
		public static final int topic_customize_done = R.id.topic_customize_done;
		public static final int topic_customize_nav_back_button = R.id.topic_customize_nav_back_button;
		public static final int topic_customize_picker = R.id.topic_customize_picker;
		public static final int topic_customize_search_bar = R.id.topic_customize_search_bar;
		public static final int topic_customize_search_icon = R.id.topic_customize_search_icon;
		public static final int topic_header_follower_count = R.id.topic_header_follower_count;
		public static final int topic_header_tag = R.id.topic_header_tag;
		public static final int web_preview = R.id.web_preview;
	}

	/**
	 * Layout ids for LayoutInflater.inflate or Activity.setContentView. Each is only an id;
	 * inflation happens wherever it is passed.
	 */
	public static final class LayoutRes {
		public static final int activity_image_popup = R.layout.activity_image_popup;
		public static final int basic_edittext_dialog = R.layout.basic_edittext_dialog;
		public static final int board_related_topic_row = R.layout.board_related_topic_row;
		public static final int board_related_topic_row_header = R.layout.board_related_topic_row_header;
		public static final int board_related_topic_view = R.layout.board_related_topic_view;
		public static final int board_topic_customize_view = R.layout.board_topic_customize_view;
		/**
		 * detail_item_flipmag and detail_item_flipmag_tablet are separate layouts. Nothing here
		 * chooses between them, so any phone-or-tablet choice is made by the caller.
		 */
		public static final int detail_item_flipmag = R.layout.detail_item_flipmag;
		public static final int detail_item_flipmag_tablet = R.layout.detail_item_flipmag_tablet;
		public static final int edu_sheet = R.layout.edu_sheet;
		public static final int flip_ui = R.layout.flip_ui;
		public static final int package_article = R.layout.package_article;
		public static final int package_link_card = R.layout.package_link_card;
		public static final int privacy_item = R.layout.privacy_item;
		public static final int profile_header = R.layout.profile_header;
		/**
		 * The search_result_ layouts are separate ids, one per kind of row. Mapping a row kind to
		 * one of them is done outside this class.
		 */
		public static final int search_result_fetching_item = R.layout.search_result_fetching_item;
		public static final int search_result_general_item = R.layout.search_result_general_item;
		public static final int search_result_header_item = R.layout.search_result_header_item;
		public static final int search_result_loading_view = R.layout.search_result_loading_view;
		public static final int search_result_magazine_item = R.layout.search_result_magazine_item;
		public static final int search_result_more_item = R.layout.search_result_more_item;
		public static final int search_result_no_results_item = R.layout.search_result_no_results_item;
		public static final int search_result_story_item = R.layout.search_result_story_item;
		public static final int search_result_topic_item = R.layout.search_result_topic_item;
		public static final int section_main = R.layout.section_main;
	}

	/**
	 * String ids for Context.getString. getString(id, args) applies String.format rules to the
	 * text, so a text with %s or %d placeholders needs arguments of matching order and type, or
	 * String.format throws.
	 */
	public static final class StringRes {
		public static final int action_sheet_add_to_home = R.string.action_sheet_add_to_home;
		public static final int action_sheet_delete_section = R.string.action_sheet_delete_section;
		public static final int action_sheet_delete_subtitle_format = R.string.action_sheet_delete_subtitle_format;
		public static final int action_sheet_edit_section_format = R.string.action_sheet_edit_section_format;
		public static final int action_sheet_remove_from_home = R.string.action_sheet_remove_from_home;
		public static final int action_sheet_remove_from_home_subtitle_format = R.string.action_sheet_remove_from_home_subtitle_format;
		public static final int action_sheet_reset_cover = R.string.action_sheet_reset_cover;
		public static final int add_button = R.string.add_button;
		public static final int album = R.string.album;
		public static final int article = R.string.article;
		public static final int audio = R.string.audio;
		public static final int audio_error_message_audio_may_no_longer_be_available = R.string.audio_error_message_audio_may_no_longer_be_available;
		public static final int audio_error_message_check_internet_connection = R.string.audio_error_message_check_internet_connection;
		public static final int audio_error_title_unable_to_play_item = R.string.audio_error_title_unable_to_play_item;
		public static final int authorize_web_login = R.string.authorize_web_login;
		public static final int autoplay_video_always = R.string.autoplay_video_always;
		public static final int autoplay_video_never = R.string.autoplay_video_never;
		public static final int building_your_flipboard = R.string.building_your_flipboard;
		public static final int cancel_button = R.string.cancel_button;
		public static final int check_out_section_format = R.string.check_out_section_format;
		public static final int compose_clear_msg = R.string.compose_clear_msg;
		public static final int compose_upload_failed_title = R.string.compose_upload_failed_title;
		public static final int compose_url_shorten_error = R.string.compose_url_shorten_error;
		public static final int confirm_button = R.string.confirm_button;
		public static final int confirm_sign_out_msg_flipboard = R.string.confirm_sign_out_msg_flipboard;
		public static final int confirm_sign_out_title_format = R.string.confirm_sign_out_title_format;
		public static final int custom = R.string.custom;
		public static final int default_button = R.string.default_button;
		public static final int delete_button = R.string.delete_button;
		public static final int delete_section_alert_message_format = R.string.delete_section_alert_message_format;
		public static final int delete_section_alert_title = R.string.delete_section_alert_title;
		public static final int done_button = R.string.done_button;
		public static final int edit_magazine_error_message = R.string.edit_magazine_error_message;
		public static final int edit_magazine_title = R.string.edit_magazine_title;
		public static final int editing_magazine_progress_text = R.string.editing_magazine_progress_text;
		public static final int email_body_footer_format = R.string.email_body_footer_format;
		public static final int enter_app_version = R.string.enter_app_version;
		public static final int enter_dfp_unit_id = R.string.enter_dfp_unit_id;
		public static final int enter_url = R.string.enter_url;
		public static final int find_people_to_follow_button = R.string.find_people_to_follow_button;
		public static final int first_launch_category_picker_terms_format = R.string.first_launch_category_picker_terms_format;
		public static final int first_launch_failed_title = R.string.first_launch_failed_title;
		public static final int fl_account_login_failed_offline_message = R.string.fl_account_login_failed_offline_message;
		public static final int flip_error_delete_failed = R.string.flip_error_delete_failed;
		public static final int flip_error_generic = R.string.flip_error_generic;
		public static final int flip_error_offline = R.string.flip_error_offline;
		public static final int flipboard_app_title = R.string.flipboard_app_title;
		public static final int flipped_by_user_in_magazine_format = R.string.flipped_by_user_in_magazine_format;
		public static final int flipped_into_format = R.string.flipped_into_format;
		/**
		 * The _format and _singular placeholders are two plain strings rather than a plurals
		 * resource, so the choice by count is made outside this class, and
		 * Resources.getQuantityString does not apply to them.
		 */
		public static final int follower_header_view_placeholder_format = R.string.follower_header_view_placeholder_format;
		public static final int follower_header_view_placeholder_singular = R.string.follower_header_view_placeholder_singular;
		public static final int franchise_hidden_success_subtitle_format = R.string.franchise_hidden_success_subtitle_format;
		public static final int franchise_hidden_success_title = R.string.franchise_hidden_success_title;
		public static final int hide_permanently = R.string.hide_permanently;
		public static final int internal_ad_override = R.string.internal_ad_override;
		public static final int internal_order_override = R.string.internal_order_override;
		public static final int list_tags_separator = R.string.list_tags_separator;
		public static final int loading = R.string.loading;
		public static final int magazine_editing_edit_description = R.string.magazine_editing_edit_description;
		public static final int magazine_editing_edit_title = R.string.magazine_editing_edit_title;
		public static final int magazine_editing_updated_item_toast = R.string.magazine_editing_updated_item_toast;
		public static final int magazine_menu_edit_contributors = R.string.magazine_menu_edit_contributors;
		public static final int magazine_menu_personalize = R.string.magazine_menu_personalize;
		public static final int magazine_menu_privacy = R.string.magazine_menu_privacy;
		public static final int make_a_magazine_for_collecting_subtitle = R.string.make_a_magazine_for_collecting_subtitle;
		public static final int make_a_magazine_for_collecting_title = R.string.make_a_magazine_for_collecting_title;
		public static final int make_a_magazine_for_sharing_in_group_subtitle = R.string.make_a_magazine_for_sharing_in_group_subtitle;
		public static final int make_a_magazine_for_sharing_in_group_title = R.string.make_a_magazine_for_sharing_in_group_title;
		public static final int make_a_magazine_for_specific_source_subtitle = R.string.make_a_magazine_for_specific_source_subtitle;
		public static final int make_a_magazine_for_specific_sources_title = R.string.make_a_magazine_for_specific_sources_title;
		public static final int ok_button = R.string.ok_button;
		public static final int open_source_licenses = R.string.open_source_licenses;
		public static final int personalize_deselect_all_error_message = R.string.personalize_deselect_all_error_message;
		public static final int picture = R.string.picture;
		public static final int please_try_again_later = R.string.please_try_again_later;
		public static final int pref_ad_server = R.string.pref_ad_server;
		public static final int pref_ad_unit_id_override = R.string.pref_ad_unit_id_override;
		public static final int pref_app_version_value = R.string.pref_app_version_value;
		public static final int pref_flipmag_proxy_host = R.string.pref_flipmag_proxy_host;
		public static final int pref_force_section_template = R.string.pref_force_section_template;
		public static final int pref_locale_override = R.string.pref_locale_override;
		public static final int pref_rss_html_location = R.string.pref_rss_html_location;
		public static final int pref_server_host = R.string.pref_server_host;
		/**
		 * Despite its name this is an R.string id, not a plurals id, so it goes to getString, not
		 * getQuantityString.
		 */
		public static final int profile_metric_likes_plural = R.string.profile_metric_likes_plural;
		public static final int publisher_author_attribution_format = R.string.publisher_author_attribution_format;
		public static final int reset_button = R.string.reset_button;
		public static final int restart_dialog_button_later = R.string.restart_dialog_button_later;
		public static final int restart_dialog_button_ok = R.string.restart_dialog_button_ok;
		public static final int restart_dialog_text = R.string.restart_dialog_text;
		/**
		 * The three section_cover_by strings are separate ids, so choosing one by the number of
		 * people is done outside this class.
		 */
		public static final int section_cover_by_x_and_n_other_person_format = R.string.section_cover_by_x_and_n_other_person_format;
		public static final int section_cover_by_xx_and_n_others_format = R.string.section_cover_by_xx_and_n_others_format;
		public static final int section_cover_by_xx_and_x_format = R.string.section_cover_by_xx_and_x_format;
		public static final int section_cover_photo_attribution_format = R.string.section_cover_photo_attribution_format;
		public static final int see_all_search_results = R.string.see_all_search_results;
		public static final int settings_content_cache = R.string.settings_content_cache;
		public static final int settings_content_cache_confirm = R.string.settings_content_cache_confirm;
		public static final int settings_content_cache_external = R.string.settings_content_cache_external;
		public static final int settings_content_cache_header_format = R.string.settings_content_cache_header_format;
		public static final int settings_content_cache_internal = R.string.settings_content_cache_internal;
		public static final int settings_content_guide_none = R.string.settings_content_guide_none;
		public static final int settings_content_guide_system_default = R.string.settings_content_guide_system_default;
		public static final int settings_content_guide_title = R.string.settings_content_guide_title;
		public static final int settings_mobile_data = R.string.settings_mobile_data;
		public static final int settings_mobile_data_disabled = R.string.settings_mobile_data_disabled;
		public static final int settings_mobile_data_enabled = R.string.settings_mobile_data_enabled;
		public static final int settings_mobile_data_not_load_video_and_image = R.string.settings_mobile_data_not_load_video_and_image;
		public static final int settings_mobile_data_not_load_video_but_load_image = R.string.settings_mobile_data_not_load_video_but_load_image;
		public static final int settings_muted_authors_none = R.string.settings_muted_authors_none;
		/**
		 * The muted-authors text comes as separate plural, singular and none strings, all plain
		 * R.string ids, so the count-based choice happens elsewhere.
		 */
		public static final int settings_muted_authors_plural_format = R.string.settings_muted_authors_plural_format;
		public static final int settings_muted_authors_singular_format = R.string.settings_muted_authors_singular_format;
		public static final int settings_read_later_none = R.string.settings_read_later_none;
		public static final int settings_server_baseurl_title = R.string.settings_server_baseurl_title;
		public static final int share_error_generic = R.string.share_error_generic;
		public static final int share_file_provider_authorities = R.string.share_file_provider_authorities;
		/**
		 * The share_package_story strings come in pairs, one plain and one _with_title, for
		 * generic, magazine, no_section and topic, which makes eight ids. Choosing a pair and a
		 * variant is not done here.
		 */
		public static final int share_package_story_generic = R.string.share_package_story_generic;
		public static final int share_package_story_generic_with_title = R.string.share_package_story_generic_with_title;
		public static final int share_package_story_magazine = R.string.share_package_story_magazine;
		public static final int share_package_story_magazine_with_title = R.string.share_package_story_magazine_with_title;
		public static final int share_package_story_no_section = R.string.share_package_story_no_section;
		public static final int share_package_story_no_section_with_title = R.string.share_package_story_no_section_with_title;
		public static final int share_package_story_topic = R.string.share_package_story_topic;
		public static final int share_package_story_topic_with_title = R.string.share_package_story_topic_with_title;
		public static final int show_rate_me_message = R.string.show_rate_me_message;
		public static final int sign_out = R.string.sign_out;
		public static final int status_update = R.string.status_update;
		public static final int toc_magazine_byline = R.string.toc_magazine_byline;
		public static final int tweet = R.string.tweet;
		public static final int tweet_by_name_on_service_format = R.string.tweet_by_name_on_service_format;
		public static final int under_construction_msg = R.string.under_construction_msg;
		public static final int undo_button = R.string.undo_button;
		public static final int video = R.string.video;
		/**
		 * widget_config_daily, hourly and never are three separate strings. They are not tied here
		 * to ArrayRes.pref_widget_updates or any other array.
		 */
		public static final int widget_config_daily = R.string.widget_config_daily;
		public static final int widget_config_hourly = R.string.widget_config_hourly;
		public static final int widget_config_never = R.string.widget_config_never;
		public static final int widget_config_title = R.string.widget_config_title;
		public static final int you_might_like_section_on_flipboard_format = R.string.you_might_like_section_on_flipboard_format;
		public static final int your_accounts = R.string.your_accounts;
		public static final int your_profile = R.string.your_profile;
	}

	/**
	 * The PanningImageView array and its three indices, for Context.obtainStyledAttributes. Each
	 * index selects a position in the returned TypedArray; index 0, for example, is the array's
	 * first attribute. The int[] is the same object as R.styleable.PanningImageView, not a copy,
	 * and final does not stop its elements being written.
	 */
	public static final class Styleable {
		public static final int[] PanningImageView = R.styleable.PanningImageView;
		public static final int PanningImageView_android_duration = R.styleable.PanningImageView_android_duration;
		public static final int PanningImageView_android_src = R.styleable.PanningImageView_android_src;
		/**
		 * useHardwareLayer is an app attribute, while the two android_ indices name framework
		 * attributes. All three are read from the same TypedArray in the same way.
		 */
		public static final int PanningImageView_useHardwareLayer = R.styleable.PanningImageView_useHardwareLayer;
	}

	/**
	 * Nine XML resource ids, prefs_ads through prefs_tools. Resources.getXml opens any of them as
	 * an XmlResourceParser; the field itself is only the id.
	 */
	public static final class XmlRes {
		public static final int prefs_ads = R.xml.prefs_ads;
		public static final int prefs_advanced = R.xml.prefs_advanced;
		public static final int prefs_configure_logs = R.xml.prefs_configure_logs;
		public static final int prefs_content_cache = R.xml.prefs_content_cache;
		public static final int prefs_experiments = R.xml.prefs_experiments;
		public static final int prefs_general = R.xml.prefs_general;
		public static final int prefs_labs = R.xml.prefs_labs;
		public static final int prefs_notifications = R.xml.prefs_notifications;
		public static final int prefs_tools = R.xml.prefs_tools;
	}
}
