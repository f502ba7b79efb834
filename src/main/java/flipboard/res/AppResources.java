/*
 * Groups the resource ids of flipboard.res.R under nested classes named by resource kind, so code
 * can write AppResources.ColorRes.white where it would otherwise write R.color.white. R needs no
 * import because it sits in this same package. Every field is public static final and is set from
 * the R field of the same name, with no methods and no other state, so nothing has to be called in
 * any order. Some kinds are split over more than one class, such as Dimen and DimenRes, ColorRes
 * and color, or StyleableRes and styleable. Where one name appears in two of them, both fields
 * read the same R field.
 */
package flipboard.res;

/**
 * Holder of the resource ids that code in this app asks for under grouped names; each field is the
 * R value of the resource of the same name.
 */
public final class AppResources {

	/**
	 * Animation resource ids. Each value is the id that AnimationUtils.loadAnimation or
	 * Activity.overridePendingTransition takes, not an Animation object. Only the four animations
	 * listed are reachable through this class.
	 */
	public static final class AnimRes {
		public static final int fade_in = R.anim.fade_in;
		public static final int fade_out = R.anim.fade_out;
		public static final int slide_in_from_bottom = R.anim.slide_in_from_bottom;
		public static final int stay = R.anim.stay;
	}

	/**
	 * An attribute id from R.attr, a different kind of resource from the int[] of the same name in
	 * Styleable. The attr id fits the defStyleAttr parameter of Context.obtainStyledAttributes,
	 * while the Styleable array is the attribute list passed beside it. Both are called
	 * FLStaticTextView, so only the enclosing class name tells them apart.
	 */
	public static final class Attr {
		public static final int FLStaticTextView = R.attr.FLStaticTextView;
	}

	/**
	 * Color resource ids, not colors. ColorRes.white has to go through Resources.getColor or
	 * ContextCompat.getColor to become an ARGB value; passing it straight to setBackgroundColor
	 * would paint a color made from the id's bits. Inside AppResources the simple name ColorRes
	 * means this class, so an annotation of that name from another package has to be written fully
	 * qualified here.
	 */
	public static final class ColorRes {
		public static final int auto_suggest_search_icon = R.color.auto_suggest_search_icon;
		/**
		 * black and true_black are separate R.color entries with separate ids, and nothing here
		 * ties their color values together.
		 */
		public static final int black = R.color.black;
		public static final int brand_red = R.color.brand_red;
		public static final int gray = R.color.gray;
		public static final int gray_light = R.color.gray_light;
		public static final int gray_medium = R.color.gray_medium;
		public static final int grey_text_attribution = R.color.grey_text_attribution;
		public static final int image_foreground_darkening = R.color.image_foreground_darkening;
		public static final int lightgray_background = R.color.lightgray_background;
		public static final int separator_inverted = R.color.separator_inverted;
		public static final int text_black = R.color.text_black;
		public static final int text_lightgray = R.color.text_lightgray;
		public static final int text_white = R.color.text_white;
		/**
		 * The four placeholder colors are separate fields with no array over them. Code that picks
		 * one by number has to map the number to a field itself; counting from zero, index 3 is
		 * toc_tile_placeholder_4.
		 */
		public static final int toc_tile_placeholder_1 = R.color.toc_tile_placeholder_1;
		public static final int toc_tile_placeholder_2 = R.color.toc_tile_placeholder_2;
		public static final int toc_tile_placeholder_3 = R.color.toc_tile_placeholder_3;
		public static final int toc_tile_placeholder_4 = R.color.toc_tile_placeholder_4;
		public static final int true_black = R.color.true_black;
		/**
		 * The lower-case color class further down also holds R.color.white, so both fields carry
		 * one id, and changing that resource changes what both resolve to.
		 */
		public static final int white = R.color.white;
	}

	/**
	 * Dimension ids. A value becomes pixels only through Resources.getDimension, which gives a
	 * float, getDimensionPixelSize, which rounds and gives at least one pixel for a nonzero size,
	 * or getDimensionPixelOffset, which truncates. For a dimension of 1.5 px,
	 * getDimensionPixelSize gives 2 and getDimensionPixelOffset gives 1.
	 */
	public static final class Dimen {
		public static final int action_bar_height = R.dimen.action_bar_height;
		public static final int audio_spinner_size = R.dimen.audio_spinner_size;
		public static final int author_icon_size = R.dimen.author_icon_size;
		public static final int fltoolbar_busyview_size = R.dimen.fltoolbar_busyview_size;
		public static final int home_carousel_scrolling_item_border_inside = R.dimen.home_carousel_scrolling_item_border_inside;
		/**
		 * DimenRes.item_space reads the same R.dimen.item_space, so either path gives the same id.
		 */
		public static final int item_space = R.dimen.item_space;
		public static final int item_space_mini = R.dimen.item_space_mini;
		public static final int item_space_overflow = R.dimen.item_space_overflow;
		public static final int notification_cover_size = R.dimen.notification_cover_size;
		public static final int search_lock_follow_button_size = R.dimen.search_lock_follow_button_size;
		public static final int section_item_album_photo_margin = R.dimen.section_item_album_photo_margin;
		public static final int section_post_title_large = R.dimen.section_post_title_large;
		public static final int section_post_title_normal_tablet = R.dimen.section_post_title_normal_tablet;
		public static final int section_post_title_small_tablet = R.dimen.section_post_title_small_tablet;
		public static final int toc_filter_bar_height = R.dimen.toc_filter_bar_height;
		public static final int toc_tile_maximum_size = R.dimen.toc_tile_maximum_size;
	}

	/**
	 * Holds only item_space, which Dimen also holds. Removing either copy breaks any code that
	 * names that class path, even though the id behind them is one.
	 */
	public static final class DimenRes {
		public static final int item_space = R.dimen.item_space;
	}

	/**
	 * Drawable ids, for ContextCompat.getDrawable, Resources.getDrawable or
	 * ImageView.setImageResource. Drawable2, DrawableRes and the lower-case drawable class all
	 * hold drawable ids, each with its own names and none shared.
	 */
	public static final class Drawable2 {
		public static final int audio_empty_button_inverted = R.drawable.audio_empty_button_inverted;
		public static final int audio_pause_button_inverted = R.drawable.audio_pause_button_inverted;
		public static final int audio_play_button_inverted = R.drawable.audio_play_button_inverted;
		public static final int avatar_default = R.drawable.avatar_default;
		public static final int follow_button = R.drawable.follow_button;
		public static final int ic_lock_small = R.drawable.ic_lock_small;
		public static final int ic_redbolt = R.drawable.ic_redbolt;
		public static final int icon_download = R.drawable.icon_download;
		public static final int light_gray_box = R.drawable.light_gray_box;
		public static final int paperbutton_following = R.drawable.paperbutton_following;
		public static final int paperbutton_following_dark = R.drawable.paperbutton_following_dark;
		public static final int paperbutton_round = R.drawable.paperbutton_round;
		/**
		 * progress_check and progress_fail are two separate drawables. Choosing one over the other
		 * is not done by this class.
		 */
		public static final int progress_check = R.drawable.progress_check;
		public static final int progress_fail = R.drawable.progress_fail;
		public static final int rich_item_grey_selector = R.drawable.rich_item_grey_selector;
		public static final int rich_item_white_selector = R.drawable.rich_item_white_selector;
	}

	/**
	 * Holds only the search drawable; the other drawable ids live in Drawable2 and drawable.
	 */
	public static final class DrawableRes {
		public static final int search = R.drawable.search;
	}

	/**
	 * View ids for findViewById. A lookup returns null rather than failing when the searched view
	 * tree does not contain the id, so the caller needs the layout that declares it. Id, IdRes and
	 * the lower-case id class share no name.
	 */
	public static final class Id {
		public static final int video_loading_indicator = R.id.video_loading_indicator;
		public static final int video_play_button = R.id.video_play_button;
		public static final int video_player_view = R.id.video_player_view;
	}

	/**
	 * The main set of view ids. Each is only an int, so nothing here checks that a given id
	 * belongs to the layout a caller has inflated.
	 */
	public static final class IdRes {
		public static final int attribution_title = R.id.attribution_title;
		public static final int attribution_topic_tag = R.id.attribution_topic_tag;
		public static final int audio_item_center_container = R.id.audio_item_center_container;
		public static final int author_name = R.id.author_name;
		public static final int board_item_subtitle = R.id.board_item_subtitle;
		public static final int board_item_title = R.id.board_item_title;
		public static final int board_list_header_title = R.id.board_list_header_title;
		public static final int carousel_view = R.id.carousel_view;
		public static final int checkmark = R.id.checkmark;
		public static final int comments_list = R.id.comments_list;
		public static final int comments_preview = R.id.comments_preview;
		public static final int comments_progress = R.id.comments_progress;
		public static final int constructed_native_ad_action_container = R.id.constructed_native_ad_action_container;
		public static final int constructed_native_ad_advertiser = R.id.constructed_native_ad_advertiser;
		public static final int constructed_native_ad_call_to_action = R.id.constructed_native_ad_call_to_action;
		public static final int constructed_native_ad_choices_container = R.id.constructed_native_ad_choices_container;
		public static final int constructed_native_ad_dfp_mediaview = R.id.constructed_native_ad_dfp_mediaview;
		public static final int constructed_native_ad_excerpt = R.id.constructed_native_ad_excerpt;
		public static final int constructed_native_ad_facebook_mediaview = R.id.constructed_native_ad_facebook_mediaview;
		public static final int constructed_native_ad_image = R.id.constructed_native_ad_image;
		public static final int constructed_native_ad_promoted_text = R.id.constructed_native_ad_promoted_text;
		public static final int constructed_native_ad_publisher = R.id.constructed_native_ad_publisher;
		public static final int constructed_native_ad_publisher_logo = R.id.constructed_native_ad_publisher_logo;
		public static final int constructed_native_ad_title = R.id.constructed_native_ad_title;
		public static final int content_container = R.id.content_container;
		/**
		 * empty, empty_button and empty_title are three separate ids. A text search for "empty" in
		 * this class finds all three.
		 */
		public static final int empty = R.id.empty;
		public static final int empty_button = R.id.empty_button;
		public static final int empty_title = R.id.empty_title;
		public static final int first_launch_cover_2nd_row_square = R.id.first_launch_cover_2nd_row_square;
		public static final int first_launch_cover_3rd_row_rectangle = R.id.first_launch_cover_3rd_row_rectangle;
		public static final int first_launch_cover_background = R.id.first_launch_cover_background;
		public static final int first_launch_cover_bottom_area = R.id.first_launch_cover_bottom_area;
		public static final int first_launch_cover_continue = R.id.first_launch_cover_continue;
		public static final int first_launch_cover_header = R.id.first_launch_cover_header;
		public static final int first_launch_cover_logo = R.id.first_launch_cover_logo;
		public static final int first_launch_cover_subheader = R.id.first_launch_cover_subheader;
		/**
		 * Its name has no prefix in common with the view ids around it, but it is an R.id value
		 * like them.
		 */
		public static final int flipboard_api_requests = R.id.flipboard_api_requests;
		public static final int follow_button_flipper = R.id.follow_button_flipper;
		public static final int follow_button_internal = R.id.follow_button_internal;
		public static final int following_button_internal = R.id.following_button_internal;
		public static final int fragment_container = R.id.fragment_container;
		public static final int image = R.id.image;
		public static final int item_action_bar = R.id.item_action_bar;
		public static final int item_action_bar_overflow = R.id.item_action_bar_overflow;
		public static final int item_duration = R.id.item_duration;
		public static final int item_image = R.id.item_image;
		public static final int item_play_overlay = R.id.item_play_overlay;
		public static final int item_post_tablet_attribution = R.id.item_post_tablet_attribution;
		public static final int item_post_tablet_buttons_container = R.id.item_post_tablet_buttons_container;
		public static final int item_post_tablet_excerpt = R.id.item_post_tablet_excerpt;
		public static final int item_post_tablet_flip_button = R.id.item_post_tablet_flip_button;
		public static final int item_post_tablet_image = R.id.item_post_tablet_image;
		public static final int item_post_tablet_image_attribution = R.id.item_post_tablet_image_attribution;
		public static final int item_post_tablet_overflow_button = R.id.item_post_tablet_overflow_button;
		public static final int item_post_tablet_title = R.id.item_post_tablet_title;
		public static final int item_service_icon = R.id.item_service_icon;
		public static final int item_subtitle = R.id.item_subtitle;
		public static final int item_title = R.id.item_title;
		/**
		 * name, text, title, subtitle and image are short ids that a layout may reuse for
		 * different views. findViewById returns the first match in the searched tree, so the view
		 * it returns depends on where the search starts.
		 */
		public static final int name = R.id.name;
		public static final int panning_background_image = R.id.panning_background_image;
		public static final int removed_text = R.id.removed_text;
		public static final int rightIcon = R.id.rightIcon;
		public static final int search_auto_suggest_icon = R.id.search_auto_suggest_icon;
		public static final int search_auto_suggest_text = R.id.search_auto_suggest_text;
		public static final int search_suggested_header_clear_text = R.id.search_suggested_header_clear_text;
		public static final int search_suggested_header_title_text = R.id.search_suggested_header_title_text;
		public static final int search_suggested_item_text_view = R.id.search_suggested_item_text_view;
		public static final int service_icon = R.id.service_icon;
		public static final int settings_click_row_footer = R.id.settings_click_row_footer;
		public static final int settings_click_row_text = R.id.settings_click_row_text;
		public static final int settings_listview = R.id.settings_listview;
		public static final int settings_root = R.id.settings_root;
		public static final int status_avatar = R.id.status_avatar;
		public static final int status_text = R.id.status_text;
		public static final int status_username = R.id.status_username;
		public static final int subtitle = R.id.subtitle;
		public static final int text = R.id.text;
		public static final int title = R.id.title;
		public static final int toc_filter_bar_container = R.id.toc_filter_bar_container;
		public static final int toc_filter_button = R.id.toc_filter_button;
		public static final int toc_frame_layout = R.id.toc_frame_layout;
		public static final int toc_grid_tile_options = R.id.toc_grid_tile_options;
		public static final int toc_overflow_button = R.id.toc_overflow_button;
		public static final int toc_recyclerview = R.id.toc_recyclerview;
		public static final int toc_refresh_button = R.id.toc_refresh_button;
		public static final int toc_search_bar = R.id.toc_search_bar;
		public static final int user_list_view = R.id.user_list_view;
		public static final int username = R.id.username;
	}

	/**
	 * Holds the single layout video. The other layout ids are in LayoutRes, and a layout id is
	 * what LayoutInflater.inflate or setContentView takes.
	 */
	public static final class Layout {
		public static final int video = R.layout.video;
	}

	/**
	 * Layout ids. follow_button here and Drawable2.follow_button share a name but read R.layout
	 * and R.drawable, so they are two different ids.
	 */
	public static final class LayoutRes {
		public static final int attribution_item_small = R.layout.attribution_item_small;
		public static final int board_item = R.layout.board_item;
		public static final int board_list_header = R.layout.board_list_header;
		public static final int constructed_native_ad_item = R.layout.constructed_native_ad_item;
		public static final int content_drawer_row_header = R.layout.content_drawer_row_header;
		public static final int first_launch_cover_brand = R.layout.first_launch_cover_brand;
		public static final int flagged_item = R.layout.flagged_item;
		public static final int follow_button = R.layout.follow_button;
		public static final int item_ad = R.layout.item_ad;
		public static final int item_listitem_tablet = R.layout.item_listitem_tablet;
		public static final int item_post_tablet = R.layout.item_post_tablet;
		public static final int item_storyboard = R.layout.item_storyboard;
		public static final int left_drawer_listview = R.layout.left_drawer_listview;
		public static final int mute_list_empty = R.layout.mute_list_empty;
		public static final int mute_list_row = R.layout.mute_list_row;
		public static final int readlater_list_row = R.layout.readlater_list_row;
		public static final int search_auto_suggest = R.layout.search_auto_suggest;
		public static final int search_suggested_header = R.layout.search_suggested_header;
		public static final int search_suggested_item = R.layout.search_suggested_item;
		public static final int settings_click_row = R.layout.settings_click_row;
		public static final int settings_screen = R.layout.settings_screen;
		public static final int toast_layout = R.layout.toast_layout;
		public static final int toc = R.layout.toc;
		/**
		 * toc, toc_grid_tile and toc_with_header are three separate layouts. Nothing here selects
		 * among them.
		 */
		public static final int toc_grid_tile = R.layout.toc_grid_tile;
		public static final int toc_with_header = R.layout.toc_with_header;
		public static final int user_list = R.layout.user_list;
	}

	/**
	 * Menu id for MenuInflater.inflate; only requests_log is here.
	 */
	public static final class MenuRes {
		public static final int requests_log = R.menu.requests_log;
	}

	/**
	 * Holds only sponsored_title. StringRes and the lower-case string class hold the other string
	 * ids, and no name is shared among the three.
	 */
	public static final class StringR {
		public static final int sponsored_title = R.string.sponsored_title;
	}

	/**
	 * String ids for Context.getString. getString(id, args) applies String.format rules to the
	 * resource text, so a text with %s or %d placeholders needs arguments of matching order and
	 * type, or String.format throws.
	 */
	public static final class StringRes {
		public static final int action_sheet_move_to_top = R.string.action_sheet_move_to_top;
		public static final int add_account_section_title = R.string.add_account_section_title;
		public static final int all_tiles = R.string.all_tiles;
		public static final int articles = R.string.articles;
		public static final int cancel_button = R.string.cancel_button;
		public static final int compose_url_shorten_error = R.string.compose_url_shorten_error;
		public static final int content_guide_title = R.string.content_guide_title;
		public static final int create_account_from_social_network_by_continuing = R.string.create_account_from_social_network_by_continuing;
		public static final int email_campaign_path_prefix = R.string.email_campaign_path_prefix;
		public static final int find_friends_no_internet_text = R.string.find_friends_no_internet_text;
		public static final int find_friends_request_error_text = R.string.find_friends_request_error_text;
		public static final int flemail_campaign_path_prefix = R.string.flemail_campaign_path_prefix;
		/**
		 * This field reads flipboard.res.R, not flipboard.core.R, which GeneralNotification uses
		 * for a string of the same name.
		 */
		public static final int flipboard_app_title = R.string.flipboard_app_title;
		public static final int follow_empty_flipboard_suggestions = R.string.follow_empty_flipboard_suggestions;
		public static final int follow_empty_social_network_suggestions_format = R.string.follow_empty_social_network_suggestions_format;
		public static final int follow_empty_suggestions_from_email = R.string.follow_empty_suggestions_from_email;
		public static final int follow_invite_email_body_html = R.string.follow_invite_email_body_html;
		public static final int follow_invite_email_subject = R.string.follow_invite_email_subject;
		public static final int follow_invite_friends_button = R.string.follow_invite_friends_button;
		public static final int follow_not_logged_in_to_social_network_format = R.string.follow_not_logged_in_to_social_network_format;
		public static final int following_title = R.string.following_title;
		public static final int generic_social_error_message_generic = R.string.generic_social_error_message_generic;
		public static final int hidden_contributors = R.string.hidden_contributors;
		public static final int hidden_domains = R.string.hidden_domains;
		public static final int login_alert_follow_item_msg_format = R.string.login_alert_follow_item_msg_format;
		public static final int login_alert_generic_action_msg = R.string.login_alert_generic_action_msg;
		public static final int login_alert_title = R.string.login_alert_title;
		public static final int login_button = R.string.login_button;
		public static final int network_not_available = R.string.network_not_available;
		public static final int not_now_button = R.string.not_now_button;
		public static final int ok_button = R.string.ok_button;
		public static final int read_later = R.string.read_later;
		public static final int recent_searches = R.string.recent_searches;
		public static final int remove_subscription_alert_message = R.string.remove_subscription_alert_message;
		public static final int remove_subscription_alert_title = R.string.remove_subscription_alert_title;
		public static final int search_magazines_tab = R.string.search_magazines_tab;
		public static final int search_people_tab = R.string.search_people_tab;
		public static final int search_social_tab = R.string.search_social_tab;
		public static final int search_top_tab = R.string.search_top_tab;
		public static final int search_topics_tab = R.string.search_topics_tab;
		public static final int settings_muted_authors_title = R.string.settings_muted_authors_title;
		public static final int share_link_path_prefix = R.string.share_link_path_prefix;
		public static final int share_this_passion_format = R.string.share_this_passion_format;
		/**
		 * The five sort_toc_tiles strings are separate ids with no array over them, so any list of
		 * sort options is assembled outside this class.
		 */
		public static final int sort_toc_tiles_alphabetical = R.string.sort_toc_tiles_alphabetical;
		public static final int sort_toc_tiles_by_just_magazines = R.string.sort_toc_tiles_by_just_magazines;
		public static final int sort_toc_tiles_by_just_people = R.string.sort_toc_tiles_by_just_people;
		public static final int sort_toc_tiles_by_my_order = R.string.sort_toc_tiles_by_my_order;
		public static final int sort_toc_tiles_by_social_sources = R.string.sort_toc_tiles_by_social_sources;
		public static final int story_hidden_label_title = R.string.story_hidden_label_title;
		public static final int toc_rearrange_hint = R.string.toc_rearrange_hint;
		public static final int trending_searches = R.string.trending_searches;
		public static final int unfollow_button = R.string.unfollow_button;
		public static final int unfollow_fail_error_title = R.string.unfollow_fail_error_title;
		public static final int vertical_create_placeholder_summary = R.string.vertical_create_placeholder_summary;
		/**
		 * The one-topic and two-topic descriptions are two separate strings rather than a plurals
		 * resource, so the choice between them is made outside this class, and getQuantityString
		 * does not apply to them.
		 */
		public static final int vertical_description_with_1_topic = R.string.vertical_description_with_1_topic;
		public static final int vertical_description_with_2_topics = R.string.vertical_description_with_2_topics;
		public static final int your_accounts = R.string.your_accounts;
	}

	/**
	 * Attribute arrays and indices for reading a TypedArray. Context.obtainStyledAttributes(attrs,
	 * FLStaticTextView) returns a TypedArray whose entries follow this array's order, and each
	 * FLStaticTextView_ field is an index into it, not an attribute id; an index of 0 reads the
	 * array's first attribute. The TypedArray has to be recycled after reading.
	 */
	public static final class Styleable {
		/**
		 * The field holds the same array object as R.styleable.FLStaticTextView, not a copy. final
		 * stops the field being reassigned but not its elements being written, and a write through
		 * either name shows through both.
		 */
		public static final int[] FLStaticTextView = R.styleable.FLStaticTextView;
		/**
		 * The android_ prefix marks framework attributes, such as android:lineSpacingMultiplier.
		 * They are read from the TypedArray the same way as the app's own attributes further down.
		 */
		public static final int FLStaticTextView_android_lineSpacingMultiplier = R.styleable.FLStaticTextView_android_lineSpacingMultiplier;
		public static final int FLStaticTextView_android_lines = R.styleable.FLStaticTextView_android_lines;
		public static final int FLStaticTextView_android_maxLines = R.styleable.FLStaticTextView_android_maxLines;
		public static final int FLStaticTextView_android_minLines = R.styleable.FLStaticTextView_android_minLines;
		public static final int FLStaticTextView_android_shadowColor = R.styleable.FLStaticTextView_android_shadowColor;
		public static final int FLStaticTextView_android_shadowDx = R.styleable.FLStaticTextView_android_shadowDx;
		public static final int FLStaticTextView_android_shadowDy = R.styleable.FLStaticTextView_android_shadowDy;
		public static final int FLStaticTextView_android_shadowRadius = R.styleable.FLStaticTextView_android_shadowRadius;
		public static final int FLStaticTextView_android_text = R.styleable.FLStaticTextView_android_text;
		public static final int FLStaticTextView_android_textColor = R.styleable.FLStaticTextView_android_textColor;
		public static final int FLStaticTextView_android_textSize = R.styleable.FLStaticTextView_android_textSize;
		/**
		 * This index belongs to the FLStaticTextView array only. The fontweight indices of
		 * FLTextView belong to another array, so the two cannot be swapped even though both name
		 * fontweight.
		 */
		public static final int FLStaticTextView_fontweight = R.styleable.FLStaticTextView_fontweight;
		public static final int FLStaticTextView_justification = R.styleable.FLStaticTextView_justification;
		public static final int FLStaticTextView_textAlignment = R.styleable.FLStaticTextView_textAlignment;
	}

	/**
	 * Holds the AttributionSmall and FLTextView arrays with their indices. FLTextView and
	 * FLTextView_fontweight also appear in the lower-case styleable class, set from the same R
	 * fields.
	 */
	public static final class StyleableRes {
		public static final int[] AttributionSmall = R.styleable.AttributionSmall;
		/**
		 * Means something only with its own array: it has to be read from a TypedArray that was
		 * obtained with AttributionSmall.
		 */
		public static final int AttributionSmall_showTimeStamp = R.styleable.AttributionSmall_showTimeStamp;
		public static final int[] FLTextView = R.styleable.FLTextView;
		public static final int FLTextView_fontweight = R.styleable.FLTextView_fontweight;
	}

	/**
	 * The lower-case names color, drawable, id, integer, string and styleable match R's nested
	 * classes. Inside AppResources a bare color names this class, so every reference to R's
	 * classes here has to keep the R prefix.
	 */
	public static final class color {
		public static final int text_link_darker_blue = R.color.text_link_darker_blue;
		/**
		 * Same R.color.white as ColorRes.white.
		 */
		public static final int white = R.color.white;
	}

	/**
	 * Four more drawable ids. Resolving one through ContextCompat.getDrawable returns a drawable
	 * the caller can set on a view.
	 */
	public static final class drawable {
		public static final int icon_clear = R.drawable.icon_clear;
		public static final int icon_clear_down = R.drawable.icon_clear_down;
		public static final int input_clear = R.drawable.input_clear;
		public static final int input_clear_down = R.drawable.input_clear_down;
	}

	/**
	 * Five view ids. flipboard.resources.AppResources keeps its own toolbar id in IdRes, read from
	 * its own R.
	 */
	public static final class id {
		public static final int empty_container = R.id.empty_container;
		public static final int empty_spinner = R.id.empty_spinner;
		public static final int empty_text = R.id.empty_text;
		public static final int menu_list_common = R.id.menu_list_common;
		public static final int toolbar = R.id.toolbar;
	}

	/**
	 * Holds the id of an integer resource, not the integer. Resources.getInteger with this id
	 * gives the value.
	 */
	public static final class integer {
		public static final int rss_text_scale = R.integer.rss_text_scale;
	}

	/**
	 * Two string ids for Context.getString; they are disjoint from StringR and StringRes.
	 */
	public static final class string {
		public static final int add_more_search_title = R.string.add_more_search_title;
		public static final int please_try_again_later = R.string.please_try_again_later;
	}

	/**
	 * Holds the FLEditText array with its indices, plus FLTextView and its index, which are the
	 * same array object and the same index as StyleableRes.FLTextView and
	 * StyleableRes.FLTextView_fontweight.
	 */
	public static final class styleable {
		public static final int[] FLEditText = R.styleable.FLEditText;
		/**
		 * Each FLEditText_ index is valid only in a TypedArray obtained with FLEditText. Reading
		 * one with TypedArray.getBoolean returns the supplied default when the layout leaves the
		 * attribute out.
		 */
		public static final int FLEditText_inverted = R.styleable.FLEditText_inverted;
		public static final int FLEditText_showClearButton = R.styleable.FLEditText_showClearButton;
		public static final int FLEditText_showUnderline = R.styleable.FLEditText_showUnderline;
		public static final int[] FLTextView = R.styleable.FLTextView;
		public static final int FLTextView_fontweight = R.styleable.FLTextView_fontweight;
	}
}
