/*
 * Gives Java code named int identifiers for the program's resources, with one nested class per
 * resource kind: arrays, attributes, booleans, colors, dimensions, drawables, view ids, integers,
 * layouts, menus, mipmaps, strings, styles, styleables and xml. Callers read a field such as
 * AppResources.string.app_name and pass the int to whatever lookup takes it; no method here
 * resolves anything. Outside styleable, each nested class holds only int fields whose values rise
 * in declaration order while the names sort by character code, so an uppercase letter or a digit
 * comes before an underscore. Styleable pairs int arrays with index fields that must match the
 * array positions.
 */
package com.pellera.android;

/**
 * Serves only as a namespace: its private constructor blocks instances from outside, so callers
 * reach the nested classes statically. None of the fields below is final, so none is a constant
 * expression; no value can be a switch case label or an annotation argument, and any class that
 * assigns a new value changes what every later read returns.
 */
public final class AppResources {

    /**
     * A private constructor that nobody can invoke.
     */
    private AppResources() {
    }

    /**
     * Six array identifiers in three pairs, each with a Values partner, holding the consecutive
     * values 0x7f030000 through 0x7f030005. Using the wrong member of a pair still compiles, since
     * both are plain ints, so the name is the only guard against a mix-up.
     */
    public static final class array {
        /**
         * limitItems and limitValues differ by one, 0x7f030000 and 0x7f030001; the pairing rests
         * on the names alone, and nothing in this class ties their contents together.
         */
        public static int limitItems = 0x7f030000;
        public static int limitValues = 0x7f030001;
        /**
         * mediaItems and mediaValues repeat the Items and Values pattern at 0x7f030002 and
         * 0x7f030003, placed after the limit pair because 'm' sorts after 'l'.
         */
        public static int mediaItems = 0x7f030002;
        public static int mediaValues = 0x7f030003;
        /**
         * The third pair breaks the pattern: tolerances has no Items suffix while its partner is
         * still tolerancesValues, so code that builds names from the pattern must spell this pair
         * out.
         */
        public static int tolerances = 0x7f030004;
        public static int tolerancesValues = 0x7f030005;

        /**
         * A private constructor that nobody can invoke.
         */
        private array() {
        }
    }

    /**
     * Attribute identifiers; most of them reappear as raw numbers inside the styleable arrays
     * below rather than as references to these fields. Changing a value here without changing the
     * matching array element leaves the two out of step, and the styleable index fields would then
     * select a number that no longer equals the field here.
     */
    public static final class attr {
        /**
         * centered is 0x7f040066, which is element 2 of styleable.CirclePageIndicator; that
         * position is why CirclePageIndicator_centered holds 2.
         */
        public static int centered = 0x7f040066;
        /**
         * fillColor (0x7f0400eb) and pageColor (0x7f040197) are elements 3 and 4 of
         * CirclePageIndicator, matching the index fields CirclePageIndicator_fillColor = 3 and
         * CirclePageIndicator_pageColor = 4.
         */
        public static int fillColor = 0x7f0400eb;
        public static int pageColor = 0x7f040197;
        /**
         * radius is 0x7f0401bb, element 5 of CirclePageIndicator; reading index
         * CirclePageIndicator_radius = 5 from that array yields exactly this value.
         */
        public static int radius = 0x7f0401bb;
        /**
         * selectedColor (0x7f0401cf) and unselectedColor (0x7f040255) appear in neither styleable
         * array, so no index field below selects them.
         */
        public static int selectedColor = 0x7f0401cf;
        /**
         * snap, 0x7f0401de, is element 6 of CirclePageIndicator, between radius and strokeColor in
         * both name order and numeric order.
         */
        public static int snap = 0x7f0401de;
        /**
         * strokeColor and strokeWidth are consecutive (0x7f0401ed, 0x7f0401ee) and fill the last
         * two slots of CirclePageIndicator, indexes 7 and 8.
         */
        public static int strokeColor = 0x7f0401ed;
        public static int strokeWidth = 0x7f0401ee;
        public static int unselectedColor = 0x7f040255;
        /**
         * The six vpi style attributes take consecutive values 0x7f040259 to 0x7f04025e and appear
         * in that same order as the whole of styleable.ViewPagerIndicator, so each index equals
         * its offset from 0x7f040259: vpiTabPageIndicatorStyle is 0x7f04025c, offset 3, and its
         * index field holds 3.
         */
        public static int vpiCirclePageIndicatorStyle = 0x7f040259;
        public static int vpiIconPageIndicatorStyle = 0x7f04025a;
        public static int vpiLinePageIndicatorStyle = 0x7f04025b;
        public static int vpiTabPageIndicatorStyle = 0x7f04025c;
        public static int vpiTitlePageIndicatorStyle = 0x7f04025d;
        public static int vpiUnderlinePageIndicatorStyle = 0x7f04025e;

        /**
         * A private constructor that nobody can invoke.
         */
        private attr() {
        }
    }

    /**
     * Two boolean identifiers named after the centered and snap attributes; their values
     * 0x7f050006 and 0x7f050007 differ from attr.centered (0x7f040066) and attr.snap (0x7f0401de),
     * so one kind cannot stand in for the other.
     */
    public static final class bool {
        public static int default_circle_indicator_centered = 0x7f050006;
        public static int default_circle_indicator_snap = 0x7f050007;

        /**
         * A private constructor that nobody can invoke.
         */
        private bool() {
        }
    }

    /**
     * Color identifiers in three naming styles: camelCase colorX, snake_case color_graph_X and
     * default_circle_indicator_X. References need the exact spelling; colorGray (0x7f060030)
     * exists, while a guessed color_gray has no field and would not compile.
     */
    public static final class color {
        public static int colorBlack = 0x7f06002e;
        public static int colorDarkGray = 0x7f06002f;
        public static int colorGray = 0x7f060030;
        /**
         * colorLightGray, colorLightRed and colorMessageGray sit between colorGreen and colorRed
         * because 'L' and 'M' sort before 'R', giving 0x7f060032 to 0x7f060034.
         */
        public static int colorGreen = 0x7f060031;
        public static int colorLightGray = 0x7f060032;
        public static int colorLightRed = 0x7f060033;
        public static int colorMessageGray = 0x7f060034;
        public static int colorRed = 0x7f060035;
        public static int colorWhite = 0x7f060036;

        /**
         * Seven graph colors, 0x7f060037 through 0x7f06003d, follow colorWhite because 'W' sorts
         * before '_'. Their suffixes active, deleted, documents, free_space, photos and videos
         * match id fields of the same names, while color_graph_versions pairs with id.version only
         * loosely, since that id has no trailing s.
         */
        public static int color_graph_active = 0x7f060037;
        public static int color_graph_deleted = 0x7f060038;
        public static int color_graph_documents = 0x7f060039;
        public static int color_graph_free_space = 0x7f06003a;
        public static int color_graph_photos = 0x7f06003b;
        public static int color_graph_versions = 0x7f06003c;
        public static int color_graph_videos = 0x7f06003d;

        /**
         * Three default colors named after the fillColor, pageColor and strokeColor attributes,
         * but with values sharing this class's 0x7f06 prefix (0x7f060049 to 0x7f06004b), not the
         * attribute values.
         */
        public static int default_circle_indicator_fill_color = 0x7f060049;
        public static int default_circle_indicator_page_color = 0x7f06004a;
        public static int default_circle_indicator_stroke_color = 0x7f06004b;

        /**
         * A private constructor that nobody can invoke.
         */
        private color() {
        }
    }

    /**
     * Dimension identifiers. Each int names a dimension resource, and the measurement itself comes
     * from a resource lookup, so arithmetic on these fields yields no size.
     */
    public static final class dimen {
        /**
         * The two circle indicator defaults line up by name with attr.radius and attr.strokeWidth;
         * their own values, 0x7f070055 and 0x7f070056, are consecutive.
         */
        public static int default_circle_indicator_radius = 0x7f070055;
        public static int default_circle_indicator_stroke_width = 0x7f070056;
        public static int login_button_margin = 0x7f070092;
        /**
         * thanks_button_margin and thanks_button_vertical_margin are separate identifiers one
         * apart (0x7f0700d8, 0x7f0700d9), so choosing the wrong one compiles without complaint.
         */
        public static int thanks_button_margin = 0x7f0700d8;
        public static int thanks_button_vertical_margin = 0x7f0700d9;
        /**
         * welcome_signInButton_margin mixes camelCase into a snake_case name and must be written
         * exactly so; it sorts before welcome_text_margin because 's' precedes 't'.
         */
        public static int welcome_signInButton_margin = 0x7f0700e2;
        public static int welcome_text_margin = 0x7f0700e3;

        /**
         * A private constructor that nobody can invoke.
         */
        private dimen() {
        }
    }

    /**
     * Drawable identifiers, many in families: X with X_bg, X with X_bg and X_hover, and ic_X with
     * _disabled and _full forms. The variant sets differ from family to family, so code that
     * builds a variant name must stick to the fields declared here; ic_profile_disabled, for one,
     * has no field and would not compile.
     */
    public static final class drawable {
        /**
         * advanced_button and advanced_button_bg are consecutive (0x7f08005a, 0x7f08005b); the
         * same X and X_bg pairing repeats for the grey, other, positive, red, sync and white
         * buttons.
         */
        public static int advanced_button = 0x7f08005a;
        public static int advanced_button_bg = 0x7f08005b;

        /**
         * badge_shape_check, badge_shape_count and badge_shape_gray are three shapes at 0x7f08005f
         * to 0x7f080061; layout.badge_check and layout.badge_count share part of the name but are
         * layouts with their own values.
         */
        public static int background_shape = 0x7f08005e;
        public static int badge_shape_check = 0x7f08005f;
        public static int badge_shape_count = 0x7f080060;
        public static int badge_shape_gray = 0x7f080061;
        /**
         * bg_shape and background_shape are different drawables (0x7f080062, 0x7f08005e) despite
         * the similar names.
         */
        public static int bg_shape = 0x7f080062;
        public static int buttons_hover = 0x7f080063;

        /**
         * buy_button (0x7f080064) is a different drawable from the icon ic_buy (0x7f08008a); the
         * same split holds for feedback, home, info, media, menu, options, profile and sources,
         * each with an X_button and an ic_X field.
         */
        public static int buy_button = 0x7f080064;
        public static int call_log = 0x7f080065;
        public static int close_button = 0x7f080066;

        /**
         * dialog_bg_shape and dialog_red_bg_shape are consecutive, 0x7f080080 and 0x7f080081.
         */
        public static int dialog_bg_shape = 0x7f080080;
        public static int dialog_red_bg_shape = 0x7f080081;

        /**
         * drawable.feedback_button (0x7f080082) and id.feedback_button (0x7f0900cc) share a name,
         * not a value: passing the drawable one where a view id is expected compiles but refers to
         * a different resource.
         */
        public static int feedback_button = 0x7f080082;

        public static int grey_button = 0x7f080085;
        public static int grey_button_bg = 0x7f080086;
        public static int guide_fade_background = 0x7f080087;
        public static int home_button = 0x7f080088;

        /**
         * Icon families: buy, feedback, home, media and options each have plain, _disabled and
         * _full forms on consecutive values, as ic_buy 0x7f08008a, ic_buy_disabled 0x7f08008b,
         * ic_buy_full 0x7f08008c; close, contacts, info, profile and sources have a plain and a
         * _full form only.
         */
        public static int ic_buy = 0x7f08008a;
        public static int ic_buy_disabled = 0x7f08008b;
        public static int ic_buy_full = 0x7f08008c;
        public static int ic_close = 0x7f080093;
        public static int ic_close_full = 0x7f080094;
        /**
         * ic_cloud, ic_delete_circle, ic_long_arrow_alt_left, ic_long_arrow_alt_right,
         * ic_minus_circle, ic_mobile and ic_plus_circle stand alone, with no _disabled or _full
         * partner.
         */
        public static int ic_cloud = 0x7f080095;
        public static int ic_contacts = 0x7f080096;
        public static int ic_contacts_full = 0x7f080097;
        public static int ic_delete_circle = 0x7f080098;
        public static int ic_feedback = 0x7f080099;
        public static int ic_feedback_disabled = 0x7f08009a;
        public static int ic_feedback_full = 0x7f08009b;
        public static int ic_home = 0x7f08009c;
        public static int ic_home_disabled = 0x7f08009d;
        public static int ic_home_full = 0x7f08009e;
        public static int ic_info = 0x7f08009f;
        public static int ic_info_full = 0x7f0800a0;
        /**
         * The two arrow icons differ only in their last word and are consecutive, 0x7f0800a1 for
         * left and 0x7f0800a2 for right.
         */
        public static int ic_long_arrow_alt_left = 0x7f0800a1;
        public static int ic_long_arrow_alt_right = 0x7f0800a2;
        public static int ic_media = 0x7f0800a3;
        public static int ic_media_disabled = 0x7f0800a4;
        public static int ic_media_full = 0x7f0800a5;
        /**
         * ic_menu_allfriends sorts before ic_menu_disabled, so it takes 0x7f0800a7 and pushes
         * ic_menu_disabled to 0x7f0800a8, two past ic_menu (0x7f0800a6) instead of one as in the
         * other icon families.
         */
        public static int ic_menu = 0x7f0800a6;
        public static int ic_menu_allfriends = 0x7f0800a7;
        public static int ic_menu_disabled = 0x7f0800a8;
        public static int ic_menu_full = 0x7f0800a9;
        public static int ic_minus_circle = 0x7f0800aa;
        public static int ic_mobile = 0x7f0800ab;
        public static int ic_options = 0x7f0800af;
        public static int ic_options_disabled = 0x7f0800b0;
        public static int ic_options_full = 0x7f0800b1;
        public static int ic_plus_circle = 0x7f0800b2;
        public static int ic_profile = 0x7f0800b3;
        public static int ic_profile_full = 0x7f0800b4;
        public static int ic_sources = 0x7f0800b5;
        public static int ic_sources_full = 0x7f0800b6;
        /**
         * icon_group_dark and icon_group_light follow ic_sources_full because '_' (0x5f) sorts
         * before 'o' (0x6f), which places every ic_ name ahead of the icon_ names.
         */
        public static int icon_group_dark = 0x7f0800b7;
        public static int icon_group_light = 0x7f0800b8;
        public static int info_button = 0x7f0800b9;
        /**
         * list_view_hover and list_view_selector are consecutive (0x7f0800ba, 0x7f0800bb);
         * buttons_hover (0x7f080063) is a separate hover drawable far earlier.
         */
        public static int list_view_hover = 0x7f0800ba;
        public static int list_view_selector = 0x7f0800bb;

        /**
         * main_buttons_background through modifications_heading_background_shape run 0x7f0800bc to
         * 0x7f0800c0; the two modifications shapes differ only by the word heading.
         */
        public static int main_buttons_background = 0x7f0800bc;
        public static int media_button = 0x7f0800bd;
        public static int menu_button = 0x7f0800be;
        public static int modifications_background_shape = 0x7f0800bf;
        public static int modifications_heading_background_shape = 0x7f0800c0;

        /**
         * notification_button is the one family with both _bg and _hover partners, on consecutive
         * values 0x7f0800cb to 0x7f0800cd.
         */
        public static int notification_button = 0x7f0800cb;
        public static int notification_button_bg = 0x7f0800cc;
        public static int notification_button_hover = 0x7f0800cd;

        /**
         * options_button (0x7f0800d4) is a drawable; the ids optionsButton_feedback,
         * optionsButton_media and optionsButton_sources are view identifiers with unrelated
         * values.
         */
        public static int options_button = 0x7f0800d4;
        public static int other_button = 0x7f0800d5;
        public static int other_button_bg = 0x7f0800d6;
        /**
         * positive_button and positive_button_bg (0x7f0800d7, 0x7f0800d8) share a name with
         * id.positive_button (0x7f09017f), which is a view identifier.
         */
        public static int positive_button = 0x7f0800d7;
        public static int positive_button_bg = 0x7f0800d8;
        public static int profile_button = 0x7f0800da;

        /**
         * qr_scanner_frame_shape is a drawable; the view id qr_scanner_view and the layouts
         * qr_capture and qr_custom_scanner are other kinds with their own values.
         */
        public static int qr_scanner_frame_shape = 0x7f0800db;
        public static int red_button = 0x7f0800dc;
        public static int red_button_bg = 0x7f0800dd;
        /**
         * side_nav_bar, sources_button, sync_button and sync_button_bg run from 0x7f0800de to
         * 0x7f0800e1; drawable.sync_button and id.sync_button (0x7f0901ee) are distinct
         * identifiers.
         */
        public static int side_nav_bar = 0x7f0800de;
        public static int sources_button = 0x7f0800df;
        public static int sync_button = 0x7f0800e0;
        public static int sync_button_bg = 0x7f0800e1;
        /**
         * table_bg, tile_label_shape, tile_shape and toast_shape are consecutive, 0x7f0800e2 to
         * 0x7f0800e5, in name order.
         */
        public static int table_bg = 0x7f0800e2;
        public static int tile_label_shape = 0x7f0800e3;
        public static int tile_shape = 0x7f0800e4;
        public static int toast_shape = 0x7f0800e5;

        /**
         * white_button and white_button_bg close the class at 0x7f0800e8 and 0x7f0800e9;
         * style.Button_white is a style identifier with its own value.
         */
        public static int white_button = 0x7f0800e8;
        public static int white_button_bg = 0x7f0800e9;

        /**
         * A private constructor that nobody can invoke.
         */
        private drawable() {
        }
    }

    /**
     * View identifiers for finding views and telling event sources apart. Because these ints are
     * not constants, code that branches on a view's id has to compare with if and else rather than
     * switch over these fields. Many names recur in other nested classes with other values, so the
     * id qualifier is what selects a view identifier.
     */
    public static final class id {
        /**
         * aboutApp comes before about_text (0x7f090006, 0x7f090007) because 'A' sorts before '_';
         * id.about_text and string.about_text (0x7f10002a) are distinct identifiers.
         */
        public static int aboutApp = 0x7f090006;
        public static int about_text = 0x7f090007;

        public static int accountList = 0x7f090029;

        /**
         * active, active_count, active_row and active_size form four consecutive values,
         * 0x7f09003c to 0x7f09003f; deleted and version repeat the same four suffixes from
         * 0x7f0900a3 and 0x7f090238.
         */
        public static int active = 0x7f09003c;
        public static int active_count = 0x7f09003d;
        public static int active_row = 0x7f09003e;
        public static int active_size = 0x7f09003f;

        /**
         * add_button and after_registration_email_sent_view sit at 0x7f090042 and 0x7f090045,
         * ahead of the agree_ group by name.
         */
        public static int add_button = 0x7f090042;
        public static int after_registration_email_sent_view = 0x7f090045;
        /**
         * agree_button and agree_buttons are different ids one apart (0x7f090046, 0x7f090047);
         * dropping or adding the trailing s silently selects the other one.
         */
        public static int agree_button = 0x7f090046;
        public static int agree_buttons = 0x7f090047;
        public static int agree_checkbox = 0x7f090048;
        /**
         * agree_gdpr_checkbox and agree_gdpr_link follow agree_checkbox because 'g' sorts after
         * 'c'; id.agree_text (0x7f09004b) and string.agree_text (0x7f10005a) are different
         * resources.
         */
        public static int agree_gdpr_checkbox = 0x7f090049;
        public static int agree_gdpr_link = 0x7f09004a;
        public static int agree_text = 0x7f09004b;

        /**
         * app, app_info and app_info_versionCode are consecutive; string.app_info (0x7f100064)
         * shares the middle name but names text, not a view.
         */
        public static int app = 0x7f09004f;
        public static int app_info = 0x7f090050;
        public static int app_info_versionCode = 0x7f090051;

        /**
         * available and available_percentage are consecutive; the same X and X_percentage pairing
         * appears for documents, free_space, over_limit, photos, used and videos.
         */
        public static int available = 0x7f090054;
        public static int available_percentage = 0x7f090055;

        public static int background_image = 0x7f090056;
        public static int backup_container = 0x7f090057;
        public static int badge = 0x7f090058;

        /**
         * bottomButton_buy, bottomButton_menu and bottomButton_options (0x7f09005d to 0x7f09005f)
         * come before bottom_buttons (0x7f090060) because 'B' (0x42) sorts before '_' (0x5f); the
         * same rule places optionsButton_ ahead of options_buttons_.
         */
        public static int bottom = 0x7f09005c;
        public static int bottomButton_buy = 0x7f09005d;
        public static int bottomButton_menu = 0x7f09005e;
        public static int bottomButton_options = 0x7f09005f;
        /**
         * bottom_buttons, bottom_buttons_container and bottom_buttons_view are three separate ids;
         * layout.bottom_buttons_container (0x7f0c0025) is a layout that shares the middle name.
         */
        public static int bottom_buttons = 0x7f090060;
        public static int bottom_buttons_container = 0x7f090061;
        public static int bottom_buttons_view = 0x7f090062;
        /**
         * bottom_menu_buttons and bottom_options_buttons bracket bottom_message because 'me' sorts
         * inside 'menu' … 'options': 0x7f090063, 0x7f090064, 0x7f090065.
         */
        public static int bottom_menu_buttons = 0x7f090063;
        public static int bottom_message = 0x7f090064;
        public static int bottom_options_buttons = 0x7f090065;
        public static int bottom_text = 0x7f090066;
        /**
         * button, button_deactivated, button_skip and buttons: button_deactivated matches
         * style.Button_deactivated only up to case, and the two are different kinds of resource.
         */
        public static int button = 0x7f090067;
        public static int button_deactivated = 0x7f090069;
        public static int button_skip = 0x7f09006a;
        public static int buttons = 0x7f09006b;

        /**
         * cancel_mediaSync_button sorts before canceled_mediaSync_label because '_' precedes 'e',
         * giving 0x7f09006e and 0x7f09006f.
         */
        public static int callsList = 0x7f09006c;
        public static int cancel_button = 0x7f09006d;
        public static int cancel_mediaSync_button = 0x7f09006e;
        public static int canceled_mediaSync_label = 0x7f09006f;
        /**
         * The six captcha ids run from 0x7f090070 to 0x7f090075; string.captcha_description and
         * string.captcha_text hold the matching texts under other values.
         */
        public static int captcha_edit = 0x7f090070;
        public static int captcha_error = 0x7f090071;
        public static int captcha_image = 0x7f090072;
        public static int captcha_label = 0x7f090073;
        public static int captcha_layout = 0x7f090074;
        public static int captcha_progress = 0x7f090075;
        /**
         * checkBox (0x7f09007b) and checkbox (0x7f09007c) are two ids that differ only in case;
         * Java treats them as separate fields, so a wrong capital picks the other view's id with
         * no compile error.
         */
        public static int checkBox = 0x7f09007b;
        public static int checkbox = 0x7f09007c;
        /**
         * client_calls, client_contacts, client_media and client_sms have server_ counterparts
         * with the same suffixes at 0x7f0901c3, 0x7f0901c4, 0x7f0901c6 and 0x7f0901c7;
         * server_count falls between them by character order.
         */
        public static int client_calls = 0x7f09007e;
        public static int client_contacts = 0x7f09007f;
        public static int client_media = 0x7f090080;
        public static int client_sms = 0x7f090081;

        /**
         * The six confirmMail_ ids share their names with six string fields
         * (confirmMail_cancelButton is 0x7f090085 here and 0x7f1000a2 as a string), so the nested
         * class qualifier decides whether a view or its text is meant.
         */
        public static int confirmMail_cancelButton = 0x7f090085;
        public static int confirmMail_continueButton = 0x7f090086;
        public static int confirmMail_mail = 0x7f090087;

        public static int confirmMail_resendButton = 0x7f090088;
        public static int confirmMail_text1 = 0x7f090089;
        public static int confirmMail_text2 = 0x7f09008a;

        public static int count = 0x7f09008f;

        /**
         * customToast and customToast_text come before custom_expandableList since 'T' sorts
         * before '_'; layout.custom_toast, in snake_case, is the layout identifier.
         */
        public static int customToast = 0x7f090092;
        public static int customToast_text = 0x7f090093;
        public static int custom_expandableList = 0x7f090094;
        public static int custom_list = 0x7f090095;
        public static int custom_message = 0x7f090096;
        public static int custom_message_scroll = 0x7f090097;

        /**
         * defaultAccount_box, _error, _label and _spinner are consecutive, 0x7f09009a to
         * 0x7f09009d; string.default_account, with an underscore, is text.
         */
        public static int defaultAccount_box = 0x7f09009a;

        public static int defaultAccount_error = 0x7f09009b;
        public static int defaultAccount_label = 0x7f09009c;
        public static int defaultAccount_spinner = 0x7f09009d;

        /**
         * deleteWarning and its three sub-ids precede deleted because 'W' sorts before 'd';
         * layout.delete_warning uses an underscore and is a separate layout identifier.
         */
        public static int deleteWarning = 0x7f09009f;
        public static int deleteWarning_cancel_button = 0x7f0900a0;
        public static int deleteWarning_continue_button = 0x7f0900a1;
        public static int deleteWarning_text = 0x7f0900a2;
        public static int deleted = 0x7f0900a3;
        public static int deleted_count = 0x7f0900a4;
        public static int deleted_row = 0x7f0900a5;
        public static int deleted_size = 0x7f0900a6;
        public static int description = 0x7f0900a7;

        /**
         * device and device_count are consecutive; server and server_count play the same roles on
         * the server side at 0x7f0901c2 and 0x7f0901c5.
         */
        public static int device = 0x7f0900ad;
        public static int device_count = 0x7f0900ae;

        /**
         * divider and divider2 are adjacent view ids, while style.divider (0x7f110229) is a style
         * of the same name.
         */
        public static int divider = 0x7f0900b2;
        public static int divider2 = 0x7f0900b3;
        public static int doNotShow_button = 0x7f0900b4;
        /**
         * documents, documents_percentage and documents_usage_overview mirror photos and videos,
         * each with _percentage and _usage_overview; total_usage_overview is the one usage
         * overview id without a media prefix.
         */
        public static int documents = 0x7f0900b5;
        public static int documents_percentage = 0x7f0900b6;
        public static int documents_usage_overview = 0x7f0900b7;
        public static int drawer_layout = 0x7f0900b8;

        /**
         * editEmail, editMedia and editSources are consecutive view ids; the strings
         * navBar_editMedia and navBar_editSources share the suffixes under other values.
         */
        public static int editEmail = 0x7f0900b9;
        public static int editMedia = 0x7f0900ba;
        public static int editSources = 0x7f0900bb;

        /**
         * email, email_edit and email_error follow the same base, _edit, _error pattern as
         * password and username.
         */
        public static int email = 0x7f0900be;
        public static int email_edit = 0x7f0900bf;
        public static int email_error = 0x7f0900c0;

        /**
         * enterKey_button and enterKey_button_label are one apart;
         * string.activation_select_enterKey_button_label is a separate text identifier.
         */
        public static int enterKey_button = 0x7f0900c4;
        public static int enterKey_button_label = 0x7f0900c5;

        /**
         * error and error_container are view ids; string.error (0x7f1000f1) names text with the
         * same short name.
         */
        public static int error = 0x7f0900c6;
        public static int error_container = 0x7f0900c7;

        /**
         * feedback, feedback_button and feedback_button_text are consecutive, 0x7f0900cb to
         * 0x7f0900cd.
         */
        public static int feedback = 0x7f0900cb;
        public static int feedback_button = 0x7f0900cc;
        public static int feedback_button_text = 0x7f0900cd;

        public static int forgotPassword_button = 0x7f0900d6;

        /**
         * free_space and free_space_percentage are consecutive, 0x7f0900d8 and 0x7f0900d9.
         */
        public static int free_space = 0x7f0900d8;
        public static int free_space_percentage = 0x7f0900d9;

        public static int function_text = 0x7f0900da;

        public static int google_sign_in_box = 0x7f0900dd;
        /**
         * groupList (0x7f0900de) and groupListView (0x7f0900df) differ by a suffix;
         * groupList_label and groupList_noList follow because 'V' sorts before '_'.
         */
        public static int groupList = 0x7f0900de;
        public static int groupListView = 0x7f0900df;
        public static int groupList_label = 0x7f0900e0;
        public static int groupList_noList = 0x7f0900e1;
        public static int guide_progressbar = 0x7f0900e4;

        public static int heading = 0x7f0900e5;

        /**
         * icon (0x7f0900e9) is a view id; mipmap.icon (0x7f0e0006) is an image with the same name.
         */
        public static int icon = 0x7f0900e9;
        /**
         * icon_calls, icon_contacts and icon_container are consecutive; icon_media and icon_sms
         * follow at 0x7f0900ef and 0x7f0900f1.
         */
        public static int icon_calls = 0x7f0900ea;
        public static int icon_contacts = 0x7f0900eb;
        public static int icon_container = 0x7f0900ec;
        public static int icon_media = 0x7f0900ef;
        public static int icon_sms = 0x7f0900f1;
        /**
         * imageView (0x7f0900f4) and image_view (0x7f0900f6) are separate ids that differ only in
         * camelCase against underscore, with image_container between them.
         */
        public static int image = 0x7f0900f3;
        public static int imageView = 0x7f0900f4;
        public static int image_container = 0x7f0900f5;
        public static int image_view = 0x7f0900f6;

        /**
         * info_box through info_view are consecutive; id.info_table (0x7f0900f9) and
         * layout.info_table (0x7f0c0050) are different identifiers of the same name.
         */
        public static int info_box = 0x7f0900f8;
        public static int info_table = 0x7f0900f9;
        public static int info_text = 0x7f0900fa;
        public static int info_text_top = 0x7f0900fb;
        public static int info_view = 0x7f0900fc;
        public static int input_error = 0x7f0900fd;

        public static int label = 0x7f090101;
        public static int label_view = 0x7f090102;
        public static int lastSync = 0x7f090105;
        public static int later_button = 0x7f090106;
        /**
         * licenceKey, licenceKey_button, _error, _label and _text run 0x7f090108 to 0x7f09010c;
         * the strings activation_licenceKey_error, _label and _text hold the matching texts.
         */
        public static int licenceKey = 0x7f090108;
        public static int licenceKey_button = 0x7f090109;
        public static int licenceKey_error = 0x7f09010a;
        public static int licenceKey_label = 0x7f09010b;
        public static int licenceKey_text = 0x7f09010c;

        /**
         * line is followed by line1, line2 and line3, then line_above_button, because digits sort
         * before '_': values 0x7f09010e to 0x7f090112.
         */
        public static int line = 0x7f09010e;
        public static int line1 = 0x7f09010f;
        public static int line2 = 0x7f090110;
        public static int line3 = 0x7f090111;
        public static int line_above_button = 0x7f090112;

        public static int loading_spinner = 0x7f090115;
        /**
         * logOut (0x7f090116) sorts before login_button because 'O' precedes 'i'.
         */
        public static int logOut = 0x7f090116;
        public static int login_button = 0x7f090117;
        public static int login_by_google = 0x7f090118;
        public static int login_label = 0x7f090119;
        public static int login_qr_button = 0x7f09011a;
        public static int logo = 0x7f09011b;

        public static int mail_button = 0x7f09011c;
        public static int mapView = 0x7f09011d;
        /**
         * mediaList and mediaList_no_permission are one apart, 0x7f09011f and 0x7f090120.
         */
        public static int mediaList = 0x7f09011f;
        public static int mediaList_no_permission = 0x7f090120;
        /**
         * The mediaSync data and wifi groups each hold a base id plus _label and _seekBar, at
         * 0x7f090121 to 0x7f090123 and 0x7f090124 to 0x7f090126; layout.limit_seekbars is a
         * separate layout identifier.
         */
        public static int mediaSync_data = 0x7f090121;
        public static int mediaSync_data_label = 0x7f090122;
        public static int mediaSync_data_seekBar = 0x7f090123;
        public static int mediaSync_wifi = 0x7f090124;
        public static int mediaSync_wifi_label = 0x7f090125;
        public static int mediaSync_wifi_seekBar = 0x7f090126;
        /**
         * media_button_icon and media_button_text follow the mediaSync_ ids because 'S' sorts
         * before '_'.
         */
        public static int media_button_icon = 0x7f090127;
        public static int media_button_text = 0x7f090128;
        public static int media_settings_label = 0x7f090129;
        public static int message = 0x7f09012a;
        public static int message_box = 0x7f09012b;
        public static int middle = 0x7f09012c;
        public static int middle_label = 0x7f09012d;
        public static int modificationType = 0x7f09012f;

        /**
         * name, nav_email, nav_username and nav_view are consecutive, 0x7f090133 to 0x7f090136.
         */
        public static int name = 0x7f090133;
        public static int nav_email = 0x7f090134;
        public static int nav_username = 0x7f090135;
        public static int nav_view = 0x7f090136;
        /**
         * negative_button and neutral_button sit at 0x7f090138 and 0x7f090139 while
         * positive_button is far down at 0x7f09017f, because these ids are placed by name, not by
         * role.
         */
        public static int negative_button = 0x7f090138;
        public static int neutral_button = 0x7f090139;

        public static int next_button = 0x7f09013b;
        public static int notification_base = 0x7f09013f;
        public static int number = 0x7f090142;

        /**
         * oneWaySyncFromClient and oneWaySyncFromServer are consecutive; the strings
         * navBar_oneWaySyncFromClient and navBar_oneWaySyncFromServer share the suffixes under
         * other values.
         */
        public static int oneWaySyncFromClient = 0x7f090143;
        public static int oneWaySyncFromServer = 0x7f090144;
        /**
         * Eighteen operation ids fill 0x7f090145 through 0x7f090156: create, delete and update
         * each have a base plus _from_client, _from_client_count, _from_server, _from_server_count
         * and _label, six apiece in that order. For example operation_update is 0x7f090151 and
         * operation_update_from_server_count is five further, 0x7f090155.
         */
        public static int operation_create = 0x7f090145;
        public static int operation_create_from_client = 0x7f090146;
        public static int operation_create_from_client_count = 0x7f090147;
        public static int operation_create_from_server = 0x7f090148;
        public static int operation_create_from_server_count = 0x7f090149;
        public static int operation_create_label = 0x7f09014a;
        public static int operation_delete = 0x7f09014b;
        public static int operation_delete_from_client = 0x7f09014c;
        public static int operation_delete_from_client_count = 0x7f09014d;
        public static int operation_delete_from_server = 0x7f09014e;
        public static int operation_delete_from_server_count = 0x7f09014f;
        public static int operation_delete_label = 0x7f090150;
        public static int operation_update = 0x7f090151;
        public static int operation_update_from_client = 0x7f090152;
        public static int operation_update_from_client_count = 0x7f090153;
        public static int operation_update_from_server = 0x7f090154;
        public static int operation_update_from_server_count = 0x7f090155;
        public static int operation_update_label = 0x7f090156;
        /**
         * operations (0x7f090157) follows the eighteen operation_ ids because 's' sorts after '_'.
         */
        public static int operations = 0x7f090157;
        /**
         * optionsButton_feedback, optionsButton_media and optionsButton_sources come before
         * options_buttons_row1, options_buttons_row2 and options_close_button, since 'B' sorts
         * before '_'.
         */
        public static int optionsButton_feedback = 0x7f090158;
        public static int optionsButton_media = 0x7f090159;
        public static int optionsButton_sources = 0x7f09015a;
        public static int options_buttons_row1 = 0x7f09015b;
        public static int options_buttons_row2 = 0x7f09015c;
        public static int options_close_button = 0x7f09015d;
        /**
         * over_limit and over_limit_percentage sort before overview because '_' precedes 'v'.
         */
        public static int over_limit = 0x7f09015f;
        public static int over_limit_percentage = 0x7f090160;
        /**
         * overview leads overview_graph and its six sub-ids, then overview_info, overview_label,
         * overview_per_info, overview_side_stripe and overview_usage, spanning 0x7f090161 to
         * 0x7f09016c.
         */
        public static int overview = 0x7f090161;
        /**
         * overview_graph_device and overview_graph_server each have a _label partner, and
         * overview_graph_legend sits between them by name.
         */
        public static int overview_graph = 0x7f090162;
        public static int overview_graph_device = 0x7f090163;
        public static int overview_graph_device_label = 0x7f090164;
        public static int overview_graph_legend = 0x7f090165;
        public static int overview_graph_server = 0x7f090166;
        public static int overview_graph_server_label = 0x7f090167;
        public static int overview_info = 0x7f090168;
        public static int overview_label = 0x7f090169;
        public static int overview_per_info = 0x7f09016a;
        public static int overview_side_stripe = 0x7f09016b;
        public static int overview_usage = 0x7f09016c;

        /**
         * password, password_box, password_edit, password_error and password_label are
         * consecutive, 0x7f090172 to 0x7f090176.
         */
        public static int password = 0x7f090172;
        public static int password_box = 0x7f090173;
        public static int password_edit = 0x7f090174;
        public static int password_error = 0x7f090175;
        public static int password_label = 0x7f090176;
        public static int permission_text = 0x7f090178;
        /**
         * photo, photoSync_options and photos are three ids: 'S' sorts before 's', so
         * photoSync_options (0x7f09017a) sits between photo and photos.
         */
        public static int photo = 0x7f090179;
        public static int photoSync_options = 0x7f09017a;
        public static int photos = 0x7f09017b;
        public static int photos_percentage = 0x7f09017c;
        public static int photos_usage_overview = 0x7f09017d;
        public static int positive_button = 0x7f09017f;
        public static int preview = 0x7f090180;
        public static int privacy_button = 0x7f090181;
        public static int privacy_link = 0x7f090182;
        /**
         * progress, progressBar, progressMessage, progress_bar, progress_text and progress_view:
         * progressBar (0x7f090184) and progress_bar (0x7f090186) are separate ids.
         */
        public static int progress = 0x7f090183;
        public static int progressBar = 0x7f090184;
        public static int progressMessage = 0x7f090185;
        public static int progress_bar = 0x7f090186;

        public static int progress_text = 0x7f090189;
        public static int progress_view = 0x7f09018a;
        /**
         * purchase_button and purchase_button_label are one apart, like enterKey_button and its
         * label.
         */
        public static int purchase_button = 0x7f09018b;
        public static int purchase_button_label = 0x7f09018c;

        /**
         * The seven qr ids run consecutively from 0x7f09018d to 0x7f090193; the layouts qr_capture
         * and qr_custom_scanner are separate identifiers.
         */
        public static int qr = 0x7f09018d;
        public static int qr_button = 0x7f09018e;
        public static int qr_cancel_view = 0x7f09018f;
        public static int qr_error = 0x7f090190;
        public static int qr_info_view = 0x7f090191;
        public static int qr_scanner_view = 0x7f090192;
        public static int qr_text = 0x7f090193;

        /**
         * radioButton and ratingBar are view ids; layout.radiobutton_line and layout.rating_stars
         * are layouts with different spellings and values.
         */
        public static int radioButton = 0x7f090195;
        public static int ratingBar = 0x7f090196;
        public static int ratingText = 0x7f090197;
        /**
         * readOnlyAccountList and readOnlyAccounts are one apart; string.readonlyAccountInfo uses
         * a lowercase o and is text.
         */
        public static int readOnlyAccountList = 0x7f090198;
        public static int readOnlyAccounts = 0x7f090199;
        public static int recoveryPassword = 0x7f09019a;
        /**
         * register_button and register_label are view ids; string.register_label (0x7f1001e5)
         * shares the second name.
         */
        public static int register_button = 0x7f09019c;
        public static int register_label = 0x7f09019d;

        public static int registration_form_view = 0x7f09019e;
        public static int restore_container = 0x7f09019f;
        /**
         * row_bottom, row_middle and row_top are consecutive, 0x7f0901a3 to 0x7f0901a5, in
         * alphabetic order rather than position on screen.
         */
        public static int row_bottom = 0x7f0901a3;
        public static int row_middle = 0x7f0901a4;
        public static int row_top = 0x7f0901a5;

        /**
         * save and save_button are consecutive view ids; layout.save_button (0x7f0c0082) is a
         * layout with the same name.
         */
        public static int save = 0x7f0901a6;
        public static int save_button = 0x7f0901a7;

        public static int scanVoucher = 0x7f0901ab;

        public static int scrollView = 0x7f0901b0;

        /**
         * sendUsFeedback sorts before send_registration_email_view because 'U' precedes '_'.
         */
        public static int sendUsFeedback = 0x7f0901c0;
        public static int send_registration_email_view = 0x7f0901c1;
        public static int server = 0x7f0901c2;
        public static int server_calls = 0x7f0901c3;
        public static int server_contacts = 0x7f0901c4;
        public static int server_count = 0x7f0901c5;
        public static int server_media = 0x7f0901c6;
        public static int server_sms = 0x7f0901c7;
        /**
         * settings, settings_container, settings_label and settings_text are view ids;
         * xml.settings (0x7f130002), layout.settings_text and string.settings_label are other
         * resources with overlapping names.
         */
        public static int settings = 0x7f0901c8;
        public static int settings_container = 0x7f0901c9;
        public static int settings_label = 0x7f0901ca;
        public static int settings_text = 0x7f0901cb;
        /**
         * showQrCode (0x7f0901cf) is a view id; layout.show_qr_code (0x7f0c0089) is the layout of
         * similar name.
         */
        public static int showQrCode = 0x7f0901cf;

        public static int sign_on_box = 0x7f0901d1;
        public static int size = 0x7f0901d2;
        public static int smsList = 0x7f0901d4;

        /**
         * stripe, stripe_bottom, stripe_top and stroke are consecutive, 0x7f0901e5 to 0x7f0901e8.
         */
        public static int stripe = 0x7f0901e5;
        public static int stripe_bottom = 0x7f0901e6;
        public static int stripe_top = 0x7f0901e7;
        public static int stroke = 0x7f0901e8;

        public static int submit_button = 0x7f0901eb;
        /**
         * sync, sync_button, sync_buttons and sync_container come before synchronize and
         * synchronize_button because '_' sorts before 'h'.
         */
        public static int sync = 0x7f0901ed;
        public static int sync_button = 0x7f0901ee;
        public static int sync_buttons = 0x7f0901ef;
        public static int sync_container = 0x7f0901f0;
        public static int synchronize = 0x7f0901f1;
        public static int synchronize_button = 0x7f0901f2;

        /**
         * terms_button, text, text_after_sent and text_bottom are placed by name; text_after_sent
         * precedes text_bottom since 'a' sorts before 'b'.
         */
        public static int terms_button = 0x7f090201;
        public static int text = 0x7f090202;

        public static int text_after_sent = 0x7f090207;
        public static int text_bottom = 0x7f090208;

        /**
         * tile_group_calls through tile_group_videos are five consecutive ids, 0x7f09020d to
         * 0x7f090211.
         */
        public static int tile_group_calls = 0x7f09020d;
        public static int tile_group_contacts = 0x7f09020e;
        public static int tile_group_photos = 0x7f09020f;
        public static int tile_group_sms = 0x7f090210;
        public static int tile_group_videos = 0x7f090211;
        /**
         * tile_item, tile_item_overview and tile_particular_usage_overview are view ids; layouts
         * with the same three names exist under other values.
         */
        public static int tile_item = 0x7f090212;
        public static int tile_item_overview = 0x7f090213;
        public static int tile_particular_usage_overview = 0x7f090214;
        /**
         * tiles_group (0x7f090215) is a view id; layout.tiles_group (0x7f0c009a) is a layout of
         * the same name.
         */
        public static int tiles_group = 0x7f090215;
        public static int time = 0x7f090216;
        public static int tip = 0x7f090217;
        public static int title = 0x7f090218;

        /**
         * top_button_1 and top_button_2 precede top_buttons because '_' sorts before 's';
         * top_buttons_container and top_buttons_view follow.
         */
        public static int top = 0x7f09021b;
        public static int top_button_1 = 0x7f09021d;
        public static int top_button_2 = 0x7f09021e;
        public static int top_buttons = 0x7f09021f;
        public static int top_buttons_container = 0x7f090220;
        public static int top_buttons_view = 0x7f090221;
        public static int top_container = 0x7f090222;
        public static int total_usage_overview = 0x7f090223;

        /**
         * used and used_percentage are consecutive, 0x7f09022e and 0x7f09022f.
         */
        public static int used = 0x7f09022e;
        public static int used_percentage = 0x7f09022f;
        /**
         * username, username_edit, username_error and username_text are consecutive;
         * string.username_text (0x7f100293) shares the last name.
         */
        public static int username = 0x7f090230;
        public static int username_edit = 0x7f090231;
        public static int username_error = 0x7f090232;
        public static int username_text = 0x7f090233;

        /**
         * value, verify_button, verify_registration_code_view and verify_text are consecutive,
         * 0x7f090234 to 0x7f090237.
         */
        public static int value = 0x7f090234;
        public static int verify_button = 0x7f090235;
        public static int verify_registration_code_view = 0x7f090236;
        public static int verify_text = 0x7f090237;
        /**
         * version, version_count, version_row and version_size repeat the quartet pattern of
         * active and deleted at 0x7f090238 to 0x7f09023b.
         */
        public static int version = 0x7f090238;
        public static int version_count = 0x7f090239;
        public static int version_row = 0x7f09023a;
        public static int version_size = 0x7f09023b;
        /**
         * videos, videos_percentage and videos_usage_overview are consecutive, matching the photos
         * and documents triples.
         */
        public static int videos = 0x7f09023c;
        public static int videos_percentage = 0x7f09023d;
        public static int videos_usage_overview = 0x7f09023e;

        /**
         * warning (0x7f090247) is a view id; layout.warning (0x7f0c009d) is a layout of the same
         * name.
         */
        public static int warning = 0x7f090247;
        public static int webView = 0x7f090248;
        /**
         * zxing_barcode_surface and zxing_viewfinder_view end the class at 0x7f09024f and
         * 0x7f090259.
         */
        public static int zxing_barcode_surface = 0x7f09024f;
        public static int zxing_viewfinder_view = 0x7f090259;

        /**
         * A private constructor that nobody can invoke.
         */
        private id() {
        }
    }

    /**
     * A single integer identifier named after the android_orientation slot of CirclePageIndicator;
     * its value 0x7f0a0006 is an identifier, not an orientation.
     */
    public static final class integer {
        public static int default_circle_indicator_orientation = 0x7f0a0006;

        /**
         * A private constructor that nobody can invoke.
         */
        private integer() {
        }
    }

    /**
     * Layout identifiers. Several share names with view ids (info_table, save_button,
     * sync_container, tile_item, tiles_group, warning and others) but hold different values, so
     * using an id field where a layout field belongs compiles and refers to the wrong resource.
     */
    public static final class layout {

        public static int about = 0x7f0c001c;
        public static int account_list = 0x7f0c001d;
        public static int account_spinner = 0x7f0c001e;

        /**
         * activity_main and activity_overview are consecutive, 0x7f0c001f and 0x7f0c0020.
         */
        public static int activity_main = 0x7f0c001f;

        public static int activity_overview = 0x7f0c0020;

        /**
         * badge_calculating, badge_check, badge_count and badge_disabled are consecutive; the
         * strings tile_badge_calculating, tile_badge_check and tile_badge_disabled have no _count
         * partner.
         */
        public static int badge_calculating = 0x7f0c0021;
        public static int badge_check = 0x7f0c0022;
        public static int badge_count = 0x7f0c0023;
        public static int badge_disabled = 0x7f0c0024;

        public static int bottom_buttons_container = 0x7f0c0025;
        public static int bottom_menu = 0x7f0c0026;

        /**
         * confirm_mail is the layout; the confirmMail_ names belong to view ids and strings.
         */
        public static int confirm_mail = 0x7f0c0027;
        public static int contact = 0x7f0c0028;

        /**
         * custom_dialog through custom_toast fill 0x7f0c0029 to 0x7f0c002f;
         * custom_notification_collapsed, _expanded and _progress are three separate layouts.
         */
        public static int custom_dialog = 0x7f0c0029;
        public static int custom_dialog_item_row = 0x7f0c002a;
        public static int custom_notification_collapsed = 0x7f0c002b;
        public static int custom_notification_expanded = 0x7f0c002c;
        public static int custom_notification_progress = 0x7f0c002d;
        public static int custom_progressbar = 0x7f0c002e;
        public static int custom_toast = 0x7f0c002f;

        public static int delete_warning = 0x7f0c0030;

        /**
         * enter_licence uses the same licence spelling as the id and string fields and must be
         * written so.
         */
        public static int enter_licence = 0x7f0c003f;
        /**
         * error_message_container and error_message_container_small are one apart, 0x7f0c0040 and
         * 0x7f0c0041.
         */
        public static int error_message_container = 0x7f0c0040;
        public static int error_message_container_small = 0x7f0c0041;

        public static int frame_layout = 0x7f0c0043;
        public static int google_map = 0x7f0c0044;
        public static int group_list = 0x7f0c0045;
        /**
         * Seven guide layouts, guide_authorization to guide_welcome, take consecutive values
         * 0x7f0c0046 to 0x7f0c004c in alphabetic order, which says nothing about the order they
         * appear in.
         */
        public static int guide_authorization = 0x7f0c0046;
        public static int guide_gdpr = 0x7f0c0047;
        public static int guide_login = 0x7f0c0048;
        public static int guide_select = 0x7f0c0049;
        public static int guide_select_sources = 0x7f0c004a;
        public static int guide_thanks = 0x7f0c004b;
        public static int guide_welcome = 0x7f0c004c;

        /**
         * hide_read_only_button (0x7f0c004d) and show_read_only_button (0x7f0c008a) are far apart
         * because their names sort apart.
         */
        public static int hide_read_only_button = 0x7f0c004d;

        public static int info_table = 0x7f0c0050;

        public static int learn_more = 0x7f0c0051;
        public static int limit_seekbars = 0x7f0c0052;
        public static int location_list_row = 0x7f0c0053;

        public static int main_navigation_header = 0x7f0c0054;
        public static int main_new_design = 0x7f0c0055;
        public static int media_dialog_message = 0x7f0c0056;
        public static int more = 0x7f0c0057;

        /**
         * Seven overview_graph_ layouts fill 0x7f0c0060 to 0x7f0c0066, then overview_limits,
         * overview_particular, overview_particular_usage and overview_total continue to
         * 0x7f0c006a.
         */
        public static int overview_graph_legend_horizontal = 0x7f0c0060;
        public static int overview_graph_legend_vertical = 0x7f0c0061;
        public static int overview_graph_legend_vertical_item = 0x7f0c0062;
        public static int overview_graph_limits = 0x7f0c0063;
        public static int overview_graph_limits_legend = 0x7f0c0064;
        public static int overview_graph_particular = 0x7f0c0065;
        public static int overview_graph_total = 0x7f0c0066;
        public static int overview_limits = 0x7f0c0067;
        public static int overview_particular = 0x7f0c0068;
        public static int overview_particular_usage = 0x7f0c0069;
        public static int overview_total = 0x7f0c006a;

        public static int password_reset = 0x7f0c006b;

        /**
         * qr_capture and qr_custom_scanner are consecutive layouts; the qr_ view ids hold
         * unrelated values.
         */
        public static int qr_capture = 0x7f0c007c;
        public static int qr_custom_scanner = 0x7f0c007d;

        public static int radiobutton_line = 0x7f0c007e;
        public static int rating_stars = 0x7f0c007f;
        /**
         * registration and registration_form are one apart; id.registration_form_view is a view
         * identifier.
         */
        public static int registration = 0x7f0c0080;
        public static int registration_form = 0x7f0c0081;
        public static int save_button = 0x7f0c0082;
        public static int select_activation = 0x7f0c0083;
        public static int settings_account_list = 0x7f0c0087;
        public static int settings_text = 0x7f0c0088;
        public static int show_qr_code = 0x7f0c0089;
        public static int show_read_only_button = 0x7f0c008a;
        public static int start = 0x7f0c008b;

        /**
         * subscription, sync_container and tab_item sit at 0x7f0c008c, 0x7f0c008e and 0x7f0c008f.
         */
        public static int subscription = 0x7f0c008c;
        public static int sync_container = 0x7f0c008e;
        public static int tab_item = 0x7f0c008f;

        public static int take_photo = 0x7f0c0090;
        public static int tile_item = 0x7f0c0091;

        /**
         * tile_item_overview, tile_item_wide and tile_particular follow tile_item in name order at
         * 0x7f0c0092 to 0x7f0c0094.
         */
        public static int tile_item_overview = 0x7f0c0092;
        public static int tile_item_wide = 0x7f0c0093;
        public static int tile_particular = 0x7f0c0094;
        /**
         * tile_particular_operation_create, _delete and _update mirror by suffix the id blocks
         * operation_create, operation_delete and operation_update, but as layouts with values
         * 0x7f0c0095 to 0x7f0c0097.
         */
        public static int tile_particular_operation_create = 0x7f0c0095;
        public static int tile_particular_operation_delete = 0x7f0c0096;
        public static int tile_particular_operation_update = 0x7f0c0097;
        public static int tile_particular_operations = 0x7f0c0098;
        public static int tile_particular_usage_overview = 0x7f0c0099;
        /**
         * tiles_group and tiles_group_with_calls are consecutive layouts.
         */
        public static int tiles_group = 0x7f0c009a;
        public static int tiles_group_with_calls = 0x7f0c009b;
        public static int top_buttons_container = 0x7f0c009c;
        public static int warning = 0x7f0c009d;

        /**
         * A private constructor that nobody can invoke.
         */
        private layout() {
        }
    }

    /**
     * Four menu identifiers on consecutive values 0x7f0d0000 to 0x7f0d0003; top_left_menu_o2guru
     * is written as it stands and is a separate menu from top_left_menu.
     */
    public static final class menu {
        public static int actionbar_menu = 0x7f0d0000;
        public static int side_menu_drawer = 0x7f0d0001;
        public static int top_left_menu = 0x7f0d0002;
        public static int top_left_menu_o2guru = 0x7f0d0003;

        /**
         * A private constructor that nobody can invoke.
         */
        private menu() {
        }
    }

    /**
     * Mipmap identifiers. The declared media image combinations are: contacts in narrow and wide,
     * each in color and grey; photos narrow color, narrow grey and wide color; sms narrow color
     * and grey; videos narrow color, narrow grey and wide color. Code that builds one of these
     * names from parts must stay within that set.
     */
    public static final class mipmap {

        public static int caption = 0x7f0e0000;
        public static int contacts_narrow_color = 0x7f0e0001;

        public static int contacts_narrow_grey = 0x7f0e0002;
        public static int contacts_wide_color = 0x7f0e0003;
        public static int contacts_wide_grey = 0x7f0e0004;
        public static int guide_background = 0x7f0e0005;
        /**
         * icon, notify_icon and notify_icon_a5 are consecutive, 0x7f0e0006 to 0x7f0e0008;
         * notify_icon_a5 is a separate image named as it stands.
         */
        public static int icon = 0x7f0e0006;
        public static int notify_icon = 0x7f0e0007;
        public static int notify_icon_a5 = 0x7f0e0008;
        public static int photos_narrow_color = 0x7f0e0009;

        public static int photos_narrow_grey = 0x7f0e000a;
        public static int photos_wide_color = 0x7f0e000b;
        public static int sms_narrow_color = 0x7f0e000c;

        public static int sms_narrow_grey = 0x7f0e000d;
        public static int tile_background = 0x7f0e000e;
        public static int videos_narrow_color = 0x7f0e000f;
        public static int videos_narrow_grey = 0x7f0e0010;
        public static int videos_wide_color = 0x7f0e0011;

        /**
         * A private constructor that nobody can invoke.
         */
        private mipmap() {
        }
    }

    /**
     * String identifiers. Each int names text resolved at run time, so concatenating these ints
     * yields digits, not text. Several names repeat view ids (about_text, agree_text, app_info,
     * error, register_label, settings_label, username_text and the confirmMail_ group) with
     * different values.
     */
    public static final class string {
        public static int about_privacy = 0x7f100027;
        public static int about_read_label = 0x7f100028;
        public static int about_terms = 0x7f100029;
        public static int about_text = 0x7f10002a;
        /**
         * accountInfo sorts ahead of account_autoSyncSettings because 'I' precedes '_';
         * readonlyAccountInfo and readonlyAccount_warning follow the same rule.
         */
        public static int accountInfo = 0x7f10002b;
        public static int account_autoSyncSettings = 0x7f10002c;
        public static int account_createNewAccountButton = 0x7f10002d;
        public static int account_htc = 0x7f10002e;
        public static int account_logOutButton = 0x7f10002f;
        public static int account_phone = 0x7f100030;
        public static int account_sim = 0x7f100031;
        public static int account_synchronizationSettings = 0x7f100032;
        public static int account_text = 0x7f100033;
        public static int accounts_detecting = 0x7f100034;
        /**
         * The activation_ strings fill 0x7f100035 through 0x7f100058 without a gap.
         */
        public static int activation_activate = 0x7f100035;
        public static int activation_app_title = 0x7f100036;
        public static int activation_auth = 0x7f100037;
        public static int activation_button_activate = 0x7f100038;
        public static int activation_button_auth = 0x7f100039;
        public static int activation_code_error = 0x7f10003a;
        public static int activation_code_label = 0x7f10003b;
        public static int activation_failed = 0x7f10003c;
        public static int activation_failed_title = 0x7f10003d;
        public static int activation_licenceKey_error = 0x7f10003e;
        public static int activation_licenceKey_label = 0x7f10003f;
        public static int activation_licenceKey_text = 0x7f100040;
        public static int activation_number_error = 0x7f100041;
        public static int activation_number_label = 0x7f100042;
        public static int activation_profile = 0x7f100043;
        /**
         * activation_select_activate, _enterKey and _purchase each have a _button_label and a
         * _title, six strings at 0x7f100044 to 0x7f100049.
         */
        public static int activation_select_activate_button_label = 0x7f100044;
        public static int activation_select_activate_title = 0x7f100045;
        public static int activation_select_enterKey_button_label = 0x7f100046;
        public static int activation_select_enterKey_title = 0x7f100047;
        public static int activation_select_purchase_button_label = 0x7f100048;
        public static int activation_select_purchase_title = 0x7f100049;
        public static int activation_send_code = 0x7f10004a;
        public static int activation_success = 0x7f10004b;
        public static int activation_success_title = 0x7f10004c;
        /**
         * activation_text2 and activation_text3 precede activation_text_bigger because digits sort
         * before '_'.
         */
        public static int activation_text = 0x7f10004d;
        public static int activation_text2 = 0x7f10004e;
        public static int activation_text3 = 0x7f10004f;
        public static int activation_text_bigger = 0x7f100050;
        public static int activation_text_bottom1 = 0x7f100051;
        public static int activation_text_bottom2_info = 0x7f100052;
        public static int activation_text_bottom2_info2 = 0x7f100053;
        public static int activation_text_bottom2_premium = 0x7f100054;
        public static int activation_text_bottom2_send = 0x7f100055;
        public static int activation_text_bottom3 = 0x7f100056;
        public static int activation_title = 0x7f100057;
        public static int activation_verification = 0x7f100058;
        public static int advanced_onewaySync = 0x7f100059;
        public static int agree_text = 0x7f10005a;
        public static int api_error_xml = 0x7f10005c;
        /**
         * The five appRating_dialog_ strings cover three buttons, a text and a title;
         * layout.rating_stars and id.ratingBar are other kinds of resource.
         */
        public static int appRating_dialog_negativeButton = 0x7f10005d;
        public static int appRating_dialog_neutralButton = 0x7f10005e;
        public static int appRating_dialog_positiveButton = 0x7f10005f;
        public static int appRating_dialog_text = 0x7f100060;
        public static int appRating_dialog_title = 0x7f100061;
        public static int app_description = 0x7f100062;
        /**
         * app_fb_id is, like the other names here, only the identifier of a string; the text is
         * read through a resource lookup and does not appear in this class.
         */
        public static int app_fb_id = 0x7f100063;
        public static int app_info = 0x7f100064;
        public static int app_info_build = 0x7f100065;
        public static int app_name = 0x7f100066;

        /**
         * autoSyncPrefs_ and autoSyncSettings come before the autoSync_ strings since 'P' and 'S'
         * sort before '_'; account_autoSyncSettings is a separate string.
         */
        public static int autoSyncPrefs_short = 0x7f100069;
        /**
         * For each _disable and _enable pair in this class, the _disable form takes the lower
         * value because 'd' sorts before 'e', as 0x7f10006a and 0x7f10006b here.
         */
        public static int autoSyncPrefs_summary_onlyOnWifi_disable = 0x7f10006a;
        public static int autoSyncPrefs_summary_onlyOnWifi_enable = 0x7f10006b;
        public static int autoSyncPrefs_title = 0x7f10006c;
        public static int autoSyncPrefs_title_enable = 0x7f10006d;
        public static int autoSyncPrefs_title_enable_disabled = 0x7f10006e;
        public static int autoSyncPrefs_title_enable_enabled = 0x7f10006f;
        public static int autoSyncPrefs_title_onlyOnWifi = 0x7f100070;
        public static int autoSyncSettings = 0x7f100071;
        public static int autoSync_lastSyncDate_text = 0x7f100072;
        public static int autoSync_nextSyncDate = 0x7f100073;
        public static int autoSync_notSet = 0x7f100074;
        public static int autoSync_notSupported = 0x7f100075;
        public static int autoSync_notification_text = 0x7f100076;
        public static int autoSync_notification_text2 = 0x7f100077;
        public static int back_button = 0x7f100078;

        /**
         * bottomBottoms_cancel and bottomBottoms_feedback carry this spelling in the field names,
         * and references need it exactly.
         */
        public static int bottomBottoms_cancel = 0x7f100079;
        public static int bottomBottoms_feedback = 0x7f10007a;

        /**
         * calls_sync_message_continue and sms_sync_message_continue are separate strings with the
         * same suffix.
         */
        public static int calls_sync_message_continue = 0x7f100083;

        public static int captcha_description = 0x7f100084;
        public static int captcha_text = 0x7f100085;
        public static int changeAccount_menuItem = 0x7f100086;

        /**
         * check_sync_button sorts first because '_' precedes 'b' and 'e'; checking_changes,
         * checking_device, checking_server and checking_server_changes follow at 0x7f10008c to
         * 0x7f10008f.
         */
        public static int check_sync_button = 0x7f100089;
        public static int checkboxLabel = 0x7f10008a;
        public static int checked_char = 0x7f10008b;
        public static int checking_changes = 0x7f10008c;
        public static int checking_device = 0x7f10008d;
        public static int checking_server = 0x7f10008e;
        public static int checking_server_changes = 0x7f10008f;

        public static int confirmMail_cancelButton = 0x7f1000a2;
        public static int confirmMail_continueButton = 0x7f1000a3;
        public static int confirmMail_mail = 0x7f1000a4;
        public static int confirmMail_resendButton = 0x7f1000a5;
        public static int confirmMail_text1 = 0x7f1000a6;
        public static int confirmMail_text2 = 0x7f1000a7;
        /**
         * connecting_noConnection, connecting_service and connecting_to_server are consecutive,
         * 0x7f1000a8 to 0x7f1000aa.
         */
        public static int connecting_noConnection = 0x7f1000a8;
        public static int connecting_service = 0x7f1000a9;
        public static int connecting_to_server = 0x7f1000aa;
        public static int contacts_no_permissions_kitkat = 0x7f1000ab;
        public static int contacts_sync_title = 0x7f1000ac;
        /**
         * default_account and default_account_title are strings; the defaultAccount_ ids are
         * views.
         */
        public static int default_account = 0x7f1000ad;
        public static int default_account_title = 0x7f1000ae;
        /**
         * Identifies a string resource; code that needs the channel name as text resolves this int
         * first, since the int is not the text.
         */
        public static int default_notification_channel_id = 0x7f1000af;
        public static int default_web_client_id = 0x7f1000b0;
        /**
         * The ten deleteWarning_ strings run 0x7f1000b2 to 0x7f1000bb; id.deleteWarning_text is a
         * view identifier.
         */
        public static int deleteWarning_contacts = 0x7f1000b2;
        public static int deleteWarning_continueButton = 0x7f1000b3;
        public static int deleteWarning_device = 0x7f1000b4;
        public static int deleteWarning_fromClient = 0x7f1000b5;
        public static int deleteWarning_fromServer = 0x7f1000b6;
        public static int deleteWarning_item_contacts = 0x7f1000b7;
        public static int deleteWarning_item_sms = 0x7f1000b8;
        public static int deleteWarning_media = 0x7f1000b9;
        public static int deleteWarning_photos_count = 0x7f1000ba;
        public static int deleteWarning_server = 0x7f1000bb;
        /**
         * dialog_defaultSmsApp_ has five strings: button, change, change_button, text and title.
         */
        public static int dialog_defaultSmsApp_button = 0x7f1000bc;
        public static int dialog_defaultSmsApp_change = 0x7f1000bd;
        public static int dialog_defaultSmsApp_change_button = 0x7f1000be;
        public static int dialog_defaultSmsApp_text = 0x7f1000bf;
        public static int dialog_defaultSmsApp_title = 0x7f1000c0;
        public static int dialog_logOut_text = 0x7f1000c1;
        public static int dialog_logOut_title = 0x7f1000c2;
        /**
         * dialog_mediaCheck_both, _photo and _video each have a plain and a 2 form, as both at
         * 0x7f1000c3 and both2 at 0x7f1000c4, beside button, message and premium.
         */
        public static int dialog_mediaCheck_both = 0x7f1000c3;
        public static int dialog_mediaCheck_both2 = 0x7f1000c4;
        public static int dialog_mediaCheck_button = 0x7f1000c5;
        public static int dialog_mediaCheck_message = 0x7f1000c6;
        public static int dialog_mediaCheck_photo = 0x7f1000c7;
        public static int dialog_mediaCheck_photo2 = 0x7f1000c8;
        public static int dialog_mediaCheck_premium = 0x7f1000c9;
        public static int dialog_mediaCheck_video = 0x7f1000ca;
        public static int dialog_mediaCheck_video2 = 0x7f1000cb;
        /**
         * The dialog_plan_ strings fill 0x7f1000cc to 0x7f1000dc; activateText and
         * activateText_size are separate texts.
         */
        public static int dialog_plan_activate = 0x7f1000cc;
        public static int dialog_plan_activateText = 0x7f1000cd;
        public static int dialog_plan_activateText_size = 0x7f1000ce;
        public static int dialog_plan_activating = 0x7f1000cf;
        public static int dialog_plan_backupText = 0x7f1000d0;
        public static int dialog_plan_full = 0x7f1000d1;
        public static int dialog_plan_hide = 0x7f1000d2;
        public static int dialog_plan_item_month = 0x7f1000d3;
        public static int dialog_plan_label = 0x7f1000d4;
        public static int dialog_plan_more = 0x7f1000d5;
        /**
         * dialog_plan_noPlan, _noPlan_bottom, _noPlan_message and _noPlan_title are four
         * consecutive strings.
         */
        public static int dialog_plan_noPlan = 0x7f1000d6;
        public static int dialog_plan_noPlan_bottom = 0x7f1000d7;
        public static int dialog_plan_noPlan_message = 0x7f1000d8;
        public static int dialog_plan_noPlan_title = 0x7f1000d9;
        public static int dialog_plan_notNow = 0x7f1000da;
        public static int dialog_plan_title_approach = 0x7f1000db;
        public static int dialog_plan_title_exceeded = 0x7f1000dc;
        public static int dialog_required_sync = 0x7f1000dd;
        public static int dialog_required_sync_bottom = 0x7f1000de;
        public static int dialog_required_sync_title = 0x7f1000df;
        /**
         * dialog_storageCheck_space, _space_label and _space_notification_label are three separate
         * strings beside message and title.
         */
        public static int dialog_storageCheck_message = 0x7f1000e0;
        public static int dialog_storageCheck_space = 0x7f1000e1;
        public static int dialog_storageCheck_space_label = 0x7f1000e2;
        public static int dialog_storageCheck_space_notification_label = 0x7f1000e3;
        public static int dialog_storageCheck_title = 0x7f1000e4;
        public static int editEmail_passError = 0x7f1000e5;
        public static int editEmail_text = 0x7f1000e6;
        public static int editEmail_title = 0x7f1000e7;
        public static int editEmail_title_success = 0x7f1000e8;
        /**
         * The six emailSent_ strings run 0x7f1000e9 to 0x7f1000ee; emailSent_fail and
         * emailSent_fail_make_sure are distinct.
         */
        public static int emailSent_check = 0x7f1000e9;
        public static int emailSent_fail = 0x7f1000ea;
        public static int emailSent_fail_make_sure = 0x7f1000eb;
        public static int emailSent_fail_not_exist_text = 0x7f1000ec;
        public static int emailSent_sending = 0x7f1000ed;
        public static int emailSent_success = 0x7f1000ee;
        public static int email_text = 0x7f1000ef;
        public static int enable_wifi = 0x7f1000f0;
        public static int error = 0x7f1000f1;

        /**
         * error_ strings fall into browser_notInstalled, connection, permissionsDenied and
         * webView_notInstalled groups, 0x7f1000f2 to 0x7f100100.
         */
        public static int error_browser_notInstalled_text = 0x7f1000f2;
        public static int error_browser_notInstalled_title = 0x7f1000f3;
        public static int error_connection = 0x7f1000f4;
        /**
         * The eight error_permissionsDenied_ strings include text, text2 and text3 as three
         * separate identifiers.
         */
        public static int error_permissionsDenied_allowButton = 0x7f1000f5;
        public static int error_permissionsDenied_continue = 0x7f1000f6;
        public static int error_permissionsDenied_feature = 0x7f1000f7;
        public static int error_permissionsDenied_phoneState = 0x7f1000f8;
        public static int error_permissionsDenied_text = 0x7f1000f9;
        public static int error_permissionsDenied_text2 = 0x7f1000fa;
        public static int error_permissionsDenied_text3 = 0x7f1000fb;
        public static int error_permissionsDenied_title = 0x7f1000fc;
        /**
         * error_webView_notInstalled_installButton and _waitButton are two button texts beside
         * _text and _title.
         */
        public static int error_webView_notInstalled_installButton = 0x7f1000fd;
        public static int error_webView_notInstalled_text = 0x7f1000fe;
        public static int error_webView_notInstalled_title = 0x7f1000ff;
        public static int error_webView_notInstalled_waitButton = 0x7f100100;
        public static int exit = 0x7f100101;

        public static int fb_like_text = 0x7f100105;

        public static int feedback_dialog_text = 0x7f100107;
        public static int feedback_dialog_title = 0x7f100108;
        public static int feedback_text = 0x7f100109;
        /**
         * firebase_database_url through google_storage_bucket are string identifiers; their
         * contents come from resources, not from this class.
         */
        public static int firebase_database_url = 0x7f10010a;
        public static int gcm_defaultSenderId = 0x7f10010b;
        public static int google_api_key = 0x7f10010c;
        public static int google_app_id = 0x7f10010d;
        public static int google_crash_reporting_api_key = 0x7f10010e;
        public static int google_sign_in_auth = 0x7f10010f;
        public static int google_storage_bucket = 0x7f100110;

        /**
         * items_calls through items_videos are five consecutive strings; the tile_ count strings
         * hold other texts.
         */
        public static int items_calls = 0x7f100112;
        public static int items_contacts = 0x7f100113;
        public static int items_photos = 0x7f100114;
        public static int items_sms = 0x7f100115;
        public static int items_videos = 0x7f100116;

        public static int loading = 0x7f100120;
        public static int login_count = 0x7f100121;
        public static int login_defaultAccount_errorMessage = 0x7f100122;
        public static int login_noAccount_error_title = 0x7f100123;
        public static int login_noAccount_noContacts = 0x7f100124;
        public static int login_note = 0x7f100125;
        /**
         * login_readOnly and login_readOnly_hide are one apart.
         */
        public static int login_readOnly = 0x7f100126;
        public static int login_readOnly_hide = 0x7f100127;
        public static int login_register_button = 0x7f100128;
        public static int login_register_text = 0x7f100129;
        /**
         * login_submit_button and login_submit_button_qr are separate strings, followed by the
         * error and success message and title pairs.
         */
        public static int login_submit_button = 0x7f10012a;
        public static int login_submit_button_qr = 0x7f10012b;
        public static int login_submit_error_google = 0x7f10012c;
        public static int login_submit_error_message = 0x7f10012d;
        public static int login_submit_error_title = 0x7f10012e;
        public static int login_submit_success_message = 0x7f10012f;
        public static int login_submit_success_title = 0x7f100130;
        public static int login_title = 0x7f100131;
        /**
         * The six mainSummary_appVersionText_ strings include installBetaOrStable and
         * installStableOrBeta as distinct texts.
         */
        public static int mainSummary_appVersionText_installBeta = 0x7f100132;
        public static int mainSummary_appVersionText_installBetaOrStable = 0x7f100133;
        public static int mainSummary_appVersionText_installStable = 0x7f100134;
        public static int mainSummary_appVersionText_installStableOrBeta = 0x7f100135;
        public static int mainSummary_appVersionText_old = 0x7f100136;
        public static int mainSummary_appVersionText_oldBeta = 0x7f100137;
        public static int mainSummary_clientTitle = 0x7f100138;
        public static int mainSummary_contacts = 0x7f100139;
        public static int mainSummary_count = 0x7f10013a;
        public static int mainSummary_lastSync = 0x7f10013b;
        public static int mainSummary_media = 0x7f10013c;
        public static int mainSummary_premium = 0x7f10013d;
        public static int mainSummary_serverTitle = 0x7f10013e;
        public static int mainSummary_sms = 0x7f10013f;
        public static int mainSummary_storageText_client = 0x7f100140;
        public static int mainSummary_storageText_server = 0x7f100141;
        /**
         * The main_ strings follow mainSummary_ since 'S' sorts before '_'.
         */
        public static int main_advancedAccount_button = 0x7f100142;
        public static int main_autoSync_button = 0x7f100143;
        public static int main_changeAccount_button = 0x7f100144;

        /**
         * main_error_message_invalidCertificateDate and main_error_message_noConnection share
         * main_error_title.
         */
        public static int main_error_message_invalidCertificateDate = 0x7f100145;
        public static int main_error_message_noConnection = 0x7f100146;
        public static int main_error_title = 0x7f100147;

        public static int main_pref_button = 0x7f100148;
        public static int main_privacy_link = 0x7f100149;
        public static int main_sync_button = 0x7f10014a;
        public static int main_unsynchronized_changes = 0x7f10014b;
        public static int main_user_text = 0x7f10014c;
        public static int mediaSync_all_label = 0x7f10014d;
        public static int mediaSync_cancelButton = 0x7f10014e;
        public static int mediaSync_checking_server = 0x7f10014f;
        public static int mediaSync_converse_mapping = 0x7f100150;
        public static int mediaSync_counting_items = 0x7f100151;
        /**
         * mediaSync_deleting_items_d and mediaSync_deleting_items_s are two strings one apart,
         * named as they stand.
         */
        public static int mediaSync_deleting_items_d = 0x7f100152;
        public static int mediaSync_deleting_items_s = 0x7f100153;
        /**
         * The charging and roaming labels each have _disable, _enable and _title forms.
         */
        public static int mediaSync_label_charging_disable = 0x7f100154;
        public static int mediaSync_label_charging_enable = 0x7f100155;
        public static int mediaSync_label_charging_title = 0x7f100156;
        /**
         * mediaSync_label_data, _dataLimit, _disabled and _noLimit are four consecutive strings;
         * _wifiLimit follows the roaming group.
         */
        public static int mediaSync_label_data = 0x7f100157;
        public static int mediaSync_label_dataLimit = 0x7f100158;
        public static int mediaSync_label_disabled = 0x7f100159;
        public static int mediaSync_label_noLimit = 0x7f10015a;
        public static int mediaSync_label_roaming_disable = 0x7f10015b;
        public static int mediaSync_label_roaming_enable = 0x7f10015c;
        public static int mediaSync_label_roaming_title = 0x7f10015d;
        public static int mediaSync_label_wifiLimit = 0x7f10015e;
        public static int mediaSync_loading_items_canceled = 0x7f10015f;
        public static int mediaSync_media_label = 0x7f100160;
        public static int mediaSync_off_label = 0x7f100161;
        public static int mediaSync_photos_label = 0x7f100162;
        public static int mediaSync_restoring_items = 0x7f100163;
        /**
         * The mediaSync_settings_ strings fill 0x7f100164 to 0x7f100181; mediaSync_settings_saved
         * and mediaSync_settings_groupList_saved are distinct texts.
         */
        public static int mediaSync_settings = 0x7f100164;
        public static int mediaSync_settings_folders_description = 0x7f100165;
        public static int mediaSync_settings_folders_title = 0x7f100166;
        public static int mediaSync_settings_groupList_noConnection = 0x7f100167;
        public static int mediaSync_settings_groupList_noOne = 0x7f100168;
        public static int mediaSync_settings_groupList_noOneSaved = 0x7f100169;
        public static int mediaSync_settings_groupList_saved = 0x7f10016a;
        public static int mediaSync_settings_groups_other = 0x7f10016b;
        public static int mediaSync_settings_label = 0x7f10016c;
        public static int mediaSync_settings_loading_groups = 0x7f10016d;
        /**
         * The newFolders_ strings include add, addButton and added as three identifiers; folders,
         * folders_t1 and folders_t2 are three more.
         */
        public static int mediaSync_settings_newFolders_add = 0x7f10016e;
        public static int mediaSync_settings_newFolders_addButton = 0x7f10016f;
        public static int mediaSync_settings_newFolders_added = 0x7f100170;
        public static int mediaSync_settings_newFolders_checkbox = 0x7f100171;
        public static int mediaSync_settings_newFolders_folder = 0x7f100172;
        public static int mediaSync_settings_newFolders_folders = 0x7f100173;
        public static int mediaSync_settings_newFolders_folders_t1 = 0x7f100174;
        public static int mediaSync_settings_newFolders_folders_t2 = 0x7f100175;
        public static int mediaSync_settings_newFolders_ignored = 0x7f100176;
        public static int mediaSync_settings_no_folders = 0x7f100177;
        public static int mediaSync_settings_no_folders_selected = 0x7f100178;
        public static int mediaSync_settings_saved = 0x7f100179;
        /**
         * Each summary removing and restoring pair has _disable and _enable forms, and the title_
         * strings follow after the summary_ ones.
         */
        public static int mediaSync_settings_summary_groups = 0x7f10017a;
        public static int mediaSync_settings_summary_removing_disable = 0x7f10017b;
        public static int mediaSync_settings_summary_removing_enable = 0x7f10017c;
        public static int mediaSync_settings_summary_restoring_disable = 0x7f10017d;
        public static int mediaSync_settings_summary_restoring_enable = 0x7f10017e;
        public static int mediaSync_settings_title_groups = 0x7f10017f;
        public static int mediaSync_settings_title_removing = 0x7f100180;
        public static int mediaSync_settings_title_restoring = 0x7f100181;
        public static int mediaSync_sync_finalizing = 0x7f100182;
        public static int mediaSync_videos_label = 0x7f100183;
        /**
         * media_server_modifications_deleted, _restored and _title are consecutive.
         */
        public static int media_server_modifications_deleted = 0x7f100184;
        public static int media_server_modifications_restored = 0x7f100185;
        public static int media_server_modifications_title = 0x7f100186;
        /**
         * modifications_deleted and modifications_deleted_text are separate strings.
         */
        public static int modifications_created = 0x7f100187;
        public static int modifications_deleted = 0x7f100188;
        public static int modifications_deleted_text = 0x7f100189;
        public static int modifications_error = 0x7f10018a;
        public static int modifications_no = 0x7f10018b;
        public static int modifications_text = 0x7f10018c;
        public static int modifications_updated = 0x7f10018d;

        /**
         * The navBar_ strings span 0x7f10018f to 0x7f100199; qrForLogin, qrForPromo and
         * qrScanVoucher are three separate entries.
         */
        public static int navBar_about = 0x7f10018f;
        public static int navBar_editMedia = 0x7f100190;
        public static int navBar_editSources = 0x7f100191;
        public static int navBar_feedback = 0x7f100192;
        public static int navBar_oneWaySyncFromClient = 0x7f100193;
        public static int navBar_oneWaySyncFromServer = 0x7f100194;
        public static int navBar_privacyPolicy = 0x7f100195;
        public static int navBar_qrForLogin = 0x7f100196;
        public static int navBar_qrForPromo = 0x7f100197;
        public static int navBar_qrScanVoucher = 0x7f100198;
        public static int navBar_termsOfUse = 0x7f100199;
        public static int notification_action_open = 0x7f10019a;
        /**
         * notification_channel_localInfo, _serverInfo and _sync are consecutive strings.
         */
        public static int notification_channel_localInfo = 0x7f10019b;
        public static int notification_channel_serverInfo = 0x7f10019c;
        public static int notification_channel_sync = 0x7f10019d;
        public static int notification_no_sync_longTime = 0x7f10019e;
        public static int open = 0x7f10019f;
        public static int or = 0x7f1001a0;

        /**
         * overview_default_size_gb, _kb and _mb take 0x7f1001a2, 0x7f1001a3 and 0x7f1001a4, in
         * alphabetic order rather than unit size, so no unit can be derived from its value.
         */
        public static int overview_default_count = 0x7f1001a1;
        public static int overview_default_size_gb = 0x7f1001a2;
        public static int overview_default_size_kb = 0x7f1001a3;
        public static int overview_default_size_mb = 0x7f1001a4;
        public static int overview_exceeded_quota = 0x7f1001a5;
        public static int overview_exceeded_quota_main = 0x7f1001a6;
        public static int overview_graph_info_free_space = 0x7f1001a7;
        /**
         * overview_info_ and overview_per_info_ each cover documents, photos and videos at
         * separate values.
         */
        public static int overview_info_documents = 0x7f1001a8;
        public static int overview_info_photos = 0x7f1001a9;
        public static int overview_info_videos = 0x7f1001aa;
        /**
         * The overview_label_ strings run 0x7f1001ab to 0x7f1001b9; no_documents, no_photos and
         * no_videos are separate from documents, photos and videos.
         */
        public static int overview_label_active = 0x7f1001ab;
        public static int overview_label_available = 0x7f1001ac;
        public static int overview_label_calls = 0x7f1001ad;
        public static int overview_label_deleted = 0x7f1001ae;
        public static int overview_label_documents = 0x7f1001af;
        public static int overview_label_free_account = 0x7f1001b0;
        public static int overview_label_no_documents = 0x7f1001b1;
        public static int overview_label_no_photos = 0x7f1001b2;
        public static int overview_label_no_videos = 0x7f1001b3;
        public static int overview_label_overlimit = 0x7f1001b4;
        public static int overview_label_photos = 0x7f1001b5;
        public static int overview_label_summary = 0x7f1001b6;
        public static int overview_label_used = 0x7f1001b7;
        public static int overview_label_versions = 0x7f1001b8;
        public static int overview_label_videos = 0x7f1001b9;
        public static int overview_per_info_documents = 0x7f1001ba;
        public static int overview_per_info_photos = 0x7f1001bb;
        public static int overview_per_info_videos = 0x7f1001bc;
        public static int overview_title = 0x7f1001bd;
        public static int overview_usage = 0x7f1001be;
        public static int password_text = 0x7f1001bf;

        /**
         * permissions_notSupported and permissions_notSupported_title are one apart; the rationale
         * strings cover sync_contacts, writing_sms and writing_storage.
         */
        public static int permissions_denied_message = 0x7f1001c5;
        public static int permissions_notSupported = 0x7f1001c6;
        public static int permissions_notSupported_title = 0x7f1001c7;
        public static int permissions_rationale_sync_contacts = 0x7f1001c8;
        public static int permissions_rationale_title = 0x7f1001c9;
        public static int permissions_rationale_writing_sms = 0x7f1001ca;
        public static int permissions_rationale_writing_storage = 0x7f1001cb;
        public static int please_wait = 0x7f1001cc;
        public static int premium_text = 0x7f1001cd;
        public static int project_id = 0x7f1001ce;
        /**
         * qr_loadedCode_invalid, qr_loginCode_invalid and qr_voucherCode_invalid are three
         * separate error texts.
         */
        public static int qr_cancel = 0x7f1001cf;
        public static int qr_loadedCode_invalid = 0x7f1001d0;
        public static int qr_loginCode_invalid = 0x7f1001d1;
        public static int qr_loginCode_loaded = 0x7f1001d2;
        public static int qr_refresh = 0x7f1001d3;
        public static int qr_scanning = 0x7f1001d4;

        public static int qr_voucherCode_invalid = 0x7f1001d5;
        public static int qr_voucherCode_loaded = 0x7f1001d6;

        public static int readonlyAccountInfo = 0x7f1001d7;
        public static int readonlyAccount_warning = 0x7f1001d8;
        /**
         * The recoveryPassword_ strings run 0x7f1001d9 to 0x7f1001e1; id.recoveryPassword is the
         * view.
         */
        public static int recoveryPassword_button = 0x7f1001d9;
        public static int recoveryPassword_button_action = 0x7f1001da;
        public static int recoveryPassword_dialog_title_success = 0x7f1001db;
        public static int recoveryPassword_error = 0x7f1001dc;
        public static int recoveryPassword_label = 0x7f1001dd;
        public static int recoveryPassword_please = 0x7f1001de;
        public static int recoveryPassword_progress = 0x7f1001df;
        public static int recoveryPassword_text = 0x7f1001e0;
        public static int recoveryPassword_text_intro = 0x7f1001e1;
        /**
         * The register_ strings run 0x7f1001e2 to 0x7f1001f3, with three submit progress texts:
         * associating_device, creating_device and creating_user.
         */
        public static int register_email_sent = 0x7f1001e2;
        public static int register_init_error_message = 0x7f1001e3;
        public static int register_init_error_title = 0x7f1001e4;
        public static int register_label = 0x7f1001e5;
        public static int register_mail = 0x7f1001e6;
        public static int register_submit_associating_device = 0x7f1001e7;
        public static int register_submit_button = 0x7f1001e8;
        public static int register_submit_creating_device = 0x7f1001e9;
        public static int register_submit_creating_user = 0x7f1001ea;
        public static int register_submit_error_message = 0x7f1001eb;
        public static int register_submit_error_title = 0x7f1001ec;
        public static int register_submit_not_agreed_error_message = 0x7f1001ed;
        public static int register_submit_success_message = 0x7f1001ee;
        public static int register_submit_success_title = 0x7f1001ef;
        public static int register_title = 0x7f1001f0;
        public static int register_verify = 0x7f1001f1;
        public static int register_verify_text = 0x7f1001f2;
        public static int register_verifying_code = 0x7f1001f3;
        public static int restoreBackup_saving = 0x7f1001f4;
        public static int retry = 0x7f1001f5;

        public static int service_running_toast = 0x7f1001f7;

        /**
         * settings_SaveButton comes first because 'S' sorts before 'c', giving 0x7f1001f8 ahead of
         * settings_cancelChanges_text at 0x7f1001f9.
         */
        public static int settings_SaveButton = 0x7f1001f8;
        public static int settings_cancelChanges_text = 0x7f1001f9;
        public static int settings_cancelChanges_title = 0x7f1001fa;
        public static int settings_label = 0x7f1001fb;
        public static int settings_no_changes = 0x7f1001fc;
        /**
         * settings_no_permision and settings_no_permision_info are spelled this way in the field
         * names.
         */
        public static int settings_no_permision = 0x7f1001fd;
        public static int settings_no_permision_info = 0x7f1001fe;
        public static int settings_note = 0x7f1001ff;
        public static int settings_note2 = 0x7f100200;
        /**
         * setupSystemAccounts_menuItem follows settings_ because 'u' sorts after 't'; smsText
         * precedes sms_checkbox since 'T' sorts before '_'.
         */
        public static int setupSystemAccounts_menuItem = 0x7f100201;
        public static int smsText = 0x7f100202;
        public static int sms_checkbox = 0x7f100203;
        /**
         * sms_no_permissions_kitkat has _disable and _ok partners; contacts_no_permissions_kitkat
         * has none.
         */
        public static int sms_no_permissions_kitkat = 0x7f100204;
        public static int sms_no_permissions_kitkat_disable = 0x7f100205;
        public static int sms_no_permissions_kitkat_ok = 0x7f100206;
        public static int sms_sync_message_continue = 0x7f100207;
        public static int sms_sync_message_no = 0x7f100208;
        public static int sms_sync_message_yes = 0x7f100209;
        public static int sms_sync_title = 0x7f10020a;
        public static int subscription_error = 0x7f10020c;
        public static int subscription_title = 0x7f10020d;

        /**
         * syncSelect_ strings precede all sync_ strings because 'S' sorts before '_'.
         */
        public static int syncSelect_check = 0x7f10020f;
        public static int syncSelect_fromClient_warning = 0x7f100210;
        public static int syncSelect_fromServer_warning = 0x7f100211;
        public static int syncSelect_fromServer_warningGmail = 0x7f100212;
        public static int syncSelect_twoWay_warning = 0x7f100213;
        /**
         * sync_activeRoaming_msg, _sync and _title are consecutive, 0x7f100214 to 0x7f100216.
         */
        public static int sync_activeRoaming_msg = 0x7f100214;
        public static int sync_activeRoaming_sync = 0x7f100215;
        public static int sync_activeRoaming_title = 0x7f100216;
        public static int sync_applying_modifications = 0x7f100217;
        public static int sync_authenticating = 0x7f100218;
        public static int sync_calls_label = 0x7f100219;
        public static int sync_cancel_error = 0x7f10021a;
        public static int sync_cancel_notification = 0x7f10021b;
        public static int sync_cancel_status = 0x7f10021c;
        public static int sync_check_media_modifications = 0x7f10021d;
        public static int sync_check_modifications = 0x7f10021e;
        public static int sync_contacts_label = 0x7f10021f;
        public static int sync_deleting_contacts = 0x7f100220;
        public static int sync_deleting_sms = 0x7f100221;
        public static int sync_downloading_items = 0x7f100222;
        /**
         * Thirteen sync_error_ strings run 0x7f100223 to 0x7f10022f without a gap.
         */
        public static int sync_error_connection = 0x7f100223;
        public static int sync_error_internal_message = 0x7f100224;
        public static int sync_error_login_button = 0x7f100225;
        public static int sync_error_memory_low = 0x7f100226;
        public static int sync_error_memory_message = 0x7f100227;
        public static int sync_error_message = 0x7f100228;
        public static int sync_error_message_duplicity = 0x7f100229;
        public static int sync_error_noAccountToSync_message = 0x7f10022a;
        public static int sync_error_sql = 0x7f10022b;
        public static int sync_error_storage = 0x7f10022c;
        public static int sync_error_storage_sms = 0x7f10022d;
        public static int sync_error_title = 0x7f10022e;
        public static int sync_error_unauthorized_message = 0x7f10022f;
        public static int sync_failed_status = 0x7f100230;
        public static int sync_finishing_sync = 0x7f100231;
        /**
         * sync_items_created, _deleted and _updated are consecutive; tile_operation_create,
         * _delete and _update are different strings.
         */
        public static int sync_items_created = 0x7f100232;
        public static int sync_items_deleted = 0x7f100233;
        public static int sync_items_updated = 0x7f100234;
        public static int sync_limit_settings = 0x7f100235;
        public static int sync_loading_items = 0x7f100236;
        /**
         * Ten sync_media_ reasons each have a long and a _short string one apart, such as
         * cancelRefused at 0x7f100237 and cancelRefused_short at 0x7f100238; created_size,
         * notRestored, the refused_ group, title and updated_size stand alone.
         */
        public static int sync_media_cancelRefused = 0x7f100237;
        public static int sync_media_cancelRefused_short = 0x7f100238;
        public static int sync_media_chargingRefused = 0x7f100239;
        public static int sync_media_chargingRefused_short = 0x7f10023a;
        public static int sync_media_connectionRefused = 0x7f10023b;
        public static int sync_media_connectionRefused_short = 0x7f10023c;
        public static int sync_media_created_size = 0x7f10023d;
        public static int sync_media_dataRefused = 0x7f10023e;
        public static int sync_media_dataRefused_short = 0x7f10023f;
        public static int sync_media_errorRefused_backup = 0x7f100240;
        public static int sync_media_errorRefused_backup_short = 0x7f100241;
        public static int sync_media_errorRefused_restore = 0x7f100242;
        public static int sync_media_errorRefused_restore_short = 0x7f100243;
        public static int sync_media_limitRefused = 0x7f100244;
        public static int sync_media_limitRefused_short = 0x7f100245;
        public static int sync_media_noSpaceRefused = 0x7f100246;
        public static int sync_media_noSpaceRefused_short = 0x7f100247;
        public static int sync_media_notRestored = 0x7f100248;
        public static int sync_media_refused = 0x7f100249;
        public static int sync_media_refused_backup = 0x7f10024a;
        public static int sync_media_refused_due_to = 0x7f10024b;
        public static int sync_media_refused_restoring = 0x7f10024c;
        public static int sync_media_roamingRefused = 0x7f10024d;
        public static int sync_media_roamingRefused_short = 0x7f10024e;
        public static int sync_media_title = 0x7f10024f;
        public static int sync_media_updated_size = 0x7f100250;
        public static int sync_media_wifiRefused = 0x7f100251;
        public static int sync_media_wifiRefused_short = 0x7f100252;
        public static int sync_notification = 0x7f100253;
        public static int sync_notification_changes = 0x7f100254;
        public static int sync_photos_label = 0x7f100255;
        public static int sync_receiving_modifications = 0x7f100256;
        public static int sync_result_title = 0x7f100257;
        /**
         * sync_saving_mappings_calls, _contacts and _sms are consecutive, 0x7f100258 to
         * 0x7f10025a.
         */
        public static int sync_saving_mappings_calls = 0x7f100258;
        public static int sync_saving_mappings_contacts = 0x7f100259;
        public static int sync_saving_mappings_sms = 0x7f10025a;
        public static int sync_sending_items = 0x7f10025b;
        public static int sync_skipping_items = 0x7f10025c;
        public static int sync_sms_label = 0x7f10025d;
        /**
         * The sync_sms_notPremium_ strings hold six message forms plus buy, sync, title and
         * title_oneWay.
         */
        public static int sync_sms_notPremium_buy = 0x7f10025e;
        public static int sync_sms_notPremium_message_both = 0x7f10025f;
        public static int sync_sms_notPremium_message_contacts = 0x7f100260;
        public static int sync_sms_notPremium_message_oneWay = 0x7f100261;
        public static int sync_sms_notPremium_message_overLimit = 0x7f100262;
        public static int sync_sms_notPremium_message_sms = 0x7f100263;
        public static int sync_sms_notPremium_message_twoWay = 0x7f100264;
        public static int sync_sms_notPremium_sync = 0x7f100265;
        public static int sync_sms_notPremium_title = 0x7f100266;
        public static int sync_sms_notPremium_title_oneWay = 0x7f100267;
        public static int sync_started_status = 0x7f100268;
        public static int sync_status_title = 0x7f100269;
        public static int sync_subscriptionExpired_msg = 0x7f10026a;
        public static int sync_subscriptionExpired_title = 0x7f10026b;
        /**
         * sync_success_fromClient_message and sync_success_fromServer_message each have an _sms
         * partner one above them.
         */
        public static int sync_success_fromClient_message = 0x7f10026c;
        public static int sync_success_fromClient_message_sms = 0x7f10026d;
        public static int sync_success_fromServer_message = 0x7f10026e;
        public static int sync_success_fromServer_message_sms = 0x7f10026f;
        public static int sync_success_message_noChanges = 0x7f100270;
        public static int sync_success_notification_device = 0x7f100271;
        public static int sync_success_notification_server = 0x7f100272;
        /**
         * sync_success_slowSync_message, _hint, _media and _media_sms are four consecutive
         * strings.
         */
        public static int sync_success_slowSync_message = 0x7f100273;
        public static int sync_success_slowSync_message_hint = 0x7f100274;
        public static int sync_success_slowSync_message_media = 0x7f100275;
        public static int sync_success_slowSync_message_media_sms = 0x7f100276;
        public static int sync_success_status = 0x7f100277;
        public static int sync_success_title = 0x7f100278;
        public static int sync_title = 0x7f100279;
        public static int sync_videos_label = 0x7f10027a;
        public static int sync_waiting_for_server = 0x7f10027b;
        /**
         * The tile_ strings include a count form for calls, contacts, photos, sms and videos.
         */
        public static int tile_badge_calculating = 0x7f10027c;
        public static int tile_badge_check = 0x7f10027d;
        public static int tile_badge_disabled = 0x7f10027e;
        public static int tile_calls = 0x7f10027f;
        public static int tile_calls_count = 0x7f100280;
        public static int tile_contacts = 0x7f100281;
        public static int tile_contacts_count = 0x7f100282;
        public static int tile_contacts_upper = 0x7f100283;
        public static int tile_operation_create = 0x7f100284;
        public static int tile_operation_delete = 0x7f100285;
        public static int tile_operation_update = 0x7f100286;
        public static int tile_overview_info = 0x7f100287;
        public static int tile_overview_usage = 0x7f100288;
        /**
         * tile_particular_device and tile_particular_server are one apart.
         */
        public static int tile_particular_device = 0x7f100289;
        public static int tile_particular_server = 0x7f10028a;
        public static int tile_photos_count = 0x7f10028b;
        public static int tile_sms = 0x7f10028c;
        public static int tile_sms_count = 0x7f10028d;
        public static int tile_videos_count = 0x7f10028e;
        public static int timezone_text = 0x7f10028f;
        /**
         * userAgreement_button, _link and _sending precede username_text since 'A' sorts before
         * 'n'.
         */
        public static int userAgreement_button = 0x7f100290;
        public static int userAgreement_link = 0x7f100291;
        public static int userAgreement_sending = 0x7f100292;
        public static int username_text = 0x7f100293;

        /**
         * verification_failed_title and verification_successful_title frame verification_process
         * and verification_success.
         */
        public static int verification_failed_title = 0x7f100296;
        public static int verification_process = 0x7f100297;
        public static int verification_success = 0x7f100298;
        public static int verification_successful_title = 0x7f100299;
        public static int verifying_google_sign_in_id_token = 0x7f10029a;
        public static int voucher_success = 0x7f10029b;

        /**
         * warning_fromClient_text has two parts and warning_fromServer_text three, numbered _1 to
         * _3.
         */
        public static int warning_continue_button = 0x7f10029c;
        public static int warning_fromClient_text_1 = 0x7f10029d;
        public static int warning_fromClient_text_2 = 0x7f10029e;
        public static int warning_fromServer_text_1 = 0x7f10029f;
        public static int warning_fromServer_text_2 = 0x7f1002a0;
        public static int warning_fromServer_text_3 = 0x7f1002a1;
        public static int warning_text = 0x7f1002a2;
        /**
         * The welcome_ strings run 0x7f1002a3 to 0x7f1002ad; welcome_login_button_text_please is
         * distinct from welcome_login_button_text.
         */
        public static int welcome_forgotPassword_label = 0x7f1002a3;
        public static int welcome_forgotPassword_redText = 0x7f1002a4;
        public static int welcome_forgotPassword_text = 0x7f1002a5;
        public static int welcome_google_sign_in_label = 0x7f1002a6;
        public static int welcome_label = 0x7f1002a7;
        public static int welcome_login_button_text = 0x7f1002a8;
        public static int welcome_login_button_text_please = 0x7f1002a9;
        public static int welcome_login_text = 0x7f1002aa;
        public static int welcome_register_button_text = 0x7f1002ab;
        public static int welcome_register_label = 0x7f1002ac;
        public static int welcome_title = 0x7f1002ad;

        /**
         * wizard_authorization_ strings come in per-permission groups: callLog, contacts and sms
         * each have five including _permission_text, while camera, media and notifications have
         * four without it.
         */
        public static int wizard_authorization_access_denied_button = 0x7f1002ae;
        public static int wizard_authorization_access_denied_text = 0x7f1002af;
        public static int wizard_authorization_access_denied_title = 0x7f1002b0;
        public static int wizard_authorization_callLog_button = 0x7f1002b1;
        public static int wizard_authorization_callLog_function_text = 0x7f1002b2;
        public static int wizard_authorization_callLog_heading = 0x7f1002b3;
        public static int wizard_authorization_callLog_permission_text = 0x7f1002b4;
        public static int wizard_authorization_callLog_title = 0x7f1002b5;
        public static int wizard_authorization_camera_button = 0x7f1002b6;
        public static int wizard_authorization_camera_function_text = 0x7f1002b7;
        public static int wizard_authorization_camera_heading = 0x7f1002b8;
        public static int wizard_authorization_camera_title = 0x7f1002b9;
        public static int wizard_authorization_contacts_button = 0x7f1002ba;
        public static int wizard_authorization_contacts_function_text = 0x7f1002bb;
        public static int wizard_authorization_contacts_heading = 0x7f1002bc;
        public static int wizard_authorization_contacts_permission_text = 0x7f1002bd;
        public static int wizard_authorization_contacts_title = 0x7f1002be;
        public static int wizard_authorization_coreFunction_text = 0x7f1002bf;
        /**
         * wizard_authorization_function_camera_text (0x7f1002c0) and
         * wizard_authorization_camera_function_text (0x7f1002b7) are different strings with the
         * words swapped; the media pair works the same way.
         */
        public static int wizard_authorization_function_camera_text = 0x7f1002c0;
        public static int wizard_authorization_function_media_text = 0x7f1002c1;
        public static int wizard_authorization_media_button = 0x7f1002c2;
        public static int wizard_authorization_media_function_text = 0x7f1002c3;
        public static int wizard_authorization_media_heading = 0x7f1002c4;
        public static int wizard_authorization_media_title = 0x7f1002c5;
        public static int wizard_authorization_notifications_button = 0x7f1002c6;
        public static int wizard_authorization_notifications_function_text = 0x7f1002c7;
        public static int wizard_authorization_notifications_heading = 0x7f1002c8;
        public static int wizard_authorization_notifications_title = 0x7f1002c9;
        public static int wizard_authorization_sms_button = 0x7f1002ca;
        public static int wizard_authorization_sms_function_text = 0x7f1002cb;
        public static int wizard_authorization_sms_heading = 0x7f1002cc;
        public static int wizard_authorization_sms_permission_text = 0x7f1002cd;
        public static int wizard_authorization_sms_title = 0x7f1002ce;
        /**
         * wizard_button_later and wizard_button_next are consecutive.
         */
        public static int wizard_button_later = 0x7f1002cf;
        public static int wizard_button_next = 0x7f1002d0;
        public static int wizard_info_text = 0x7f1002d1;
        public static int wizard_privacy = 0x7f1002d2;
        public static int wizard_selectAccounts_text = 0x7f1002d3;
        public static int wizard_selectAccounts_title = 0x7f1002d4;

        /**
         * wizard_selectMediaFolders_title precedes wizard_selectMedia_syncPhotos since 'F' sorts
         * before '_'.
         */
        public static int wizard_selectMediaFolders_title = 0x7f1002d5;
        public static int wizard_selectMedia_syncPhotos = 0x7f1002d6;
        public static int wizard_selectMedia_syncVideos = 0x7f1002d7;
        public static int wizard_selectMedia_title = 0x7f1002d8;
        public static int wizard_selectOtherMedia_text = 0x7f1002d9;
        public static int wizard_selectOtherMedia_title = 0x7f1002da;
        /**
         * The wizard_thankYou_ strings split into backup_, restore_ and sync_ groups plus
         * and_calls, calls, text, tip and title.
         */
        public static int wizard_thankYou_and_calls = 0x7f1002db;
        public static int wizard_thankYou_backup_calls = 0x7f1002dc;
        public static int wizard_thankYou_backup_label = 0x7f1002dd;
        public static int wizard_thankYou_backup_media = 0x7f1002de;
        public static int wizard_thankYou_backup_message = 0x7f1002df;
        public static int wizard_thankYou_backup_sms = 0x7f1002e0;
        public static int wizard_thankYou_backup_text = 0x7f1002e1;
        public static int wizard_thankYou_calls = 0x7f1002e2;
        public static int wizard_thankYou_restore_label = 0x7f1002e3;
        public static int wizard_thankYou_restore_media = 0x7f1002e4;
        public static int wizard_thankYou_restore_message = 0x7f1002e5;
        public static int wizard_thankYou_restore_text = 0x7f1002e6;
        public static int wizard_thankYou_sync_contacts_text = 0x7f1002e7;
        public static int wizard_thankYou_sync_label = 0x7f1002e8;
        public static int wizard_thankYou_sync_media = 0x7f1002e9;
        public static int wizard_thankYou_sync_message = 0x7f1002ea;
        public static int wizard_thankYou_sync_tip = 0x7f1002eb;
        public static int wizard_thankYou_text = 0x7f1002ec;
        public static int wizard_thankYou_tip = 0x7f1002ed;
        public static int wizard_thankYou_title = 0x7f1002ee;
        public static int wizard_title = 0x7f1002ef;

        /**
         * A private constructor that nobody can invoke.
         */
        private string() {
        }
    }

    /**
     * Style identifiers. Uppercase names sort ahead of lowercase ones, so button_intro
     * (0x7f110226) follows Title (0x7f1101ac).
     */
    public static final class style {

        public static int ActivityLayout = 0x7f110000;
        public static int ActivityView = 0x7f110001;

        /**
         * App_Red_Theme, 0x7f110008, is the only App_ style.
         */
        public static int App_Red_Theme = 0x7f110008;

        /**
         * Button_red and Button_red_original are separate styles one apart; the drawables
         * red_button and red_button_bg are other resources.
         */
        public static int Button_deactivated = 0x7f1100c5;
        public static int Button_grey = 0x7f1100c6;
        public static int Button_notification = 0x7f1100c7;
        public static int Button_other = 0x7f1100c8;
        public static int Button_red = 0x7f1100c9;
        public static int Button_red_original = 0x7f1100ca;
        public static int Button_sync = 0x7f1100cb;
        public static int Button_white = 0x7f1100cc;
        /**
         * FieldErrorMessage, FieldLabel and FieldValue are consecutive, 0x7f1100d0 to 0x7f1100d2.
         */
        public static int FieldErrorMessage = 0x7f1100d0;
        public static int FieldLabel = 0x7f1100d1;
        public static int FieldValue = 0x7f1100d2;
        public static int GroupBox = 0x7f1100d3;
        public static int List = 0x7f1100d4;
        public static int Logo = 0x7f1100d5;

        public static int Text_warning = 0x7f110163;
        /**
         * The Theme_ styles include four Transparent variants from 0x7f110195 to 0x7f110198.
         */
        public static int Theme_NoTitle = 0x7f110194;
        public static int Theme_Transparent = 0x7f110195;
        public static int Theme_Transparent_Bottom_Menu = 0x7f110196;
        public static int Theme_Transparent_Dialog = 0x7f110197;
        public static int Theme_Transparent_ProgressDialog = 0x7f110198;

        public static int Title = 0x7f1101ac;

        public static int button_intro = 0x7f110226;
        /**
         * dialog_button and dialog_button_positive are one apart.
         */
        public static int dialog_button = 0x7f110227;
        public static int dialog_button_positive = 0x7f110228;

        public static int divider = 0x7f110229;
        public static int graph_legend_text = 0x7f11022a;
        public static int graph_limits_label = 0x7f11022b;
        /**
         * table_icon, table_item_center and table_item_start are consecutive.
         */
        public static int table_icon = 0x7f11022c;
        public static int table_item_center = 0x7f11022d;
        public static int table_item_start = 0x7f11022e;

        public static int warning_message = 0x7f11022f;

        /**
         * A private constructor that nobody can invoke.
         */
        private style() {
        }
    }

    /**
     * Attribute sets as int arrays, each with index fields that give an attribute's position. The
     * arrays are public and mutable, so a write to an element is seen by every reader.
     */
    public static final class styleable {
        /**
         * Nine elements in ascending numeric order: two framework values first, then the seven
         * attr values from centered to strokeWidth. Inserting an attribute anywhere but the end
         * would shift every later position and leave the index fields wrong.
         */
        public static int[] CirclePageIndicator = {
                0x010100c4, 0x010100d4,
                0x7f040066, 0x7f0400eb, 0x7f040197,
                0x7f0401bb, 0x7f0401de, 0x7f0401ed,
                0x7f0401ee
        };
        /**
         * Index fields hold positions, not identifiers; their declaration order does not matter.
         * android_background = 1 selects 0x010100d4 and android_orientation = 0 selects
         * 0x010100c4.
         */
        public static int CirclePageIndicator_android_background = 1;
        public static int CirclePageIndicator_android_orientation = 0;
        public static int CirclePageIndicator_centered = 2;
        public static int CirclePageIndicator_fillColor = 3;
        public static int CirclePageIndicator_pageColor = 4;
        /**
         * CirclePageIndicator_radius = 5 picks the element 0x7f0401bb, the same value as
         * attr.radius.
         */
        public static int CirclePageIndicator_radius = 5;
        public static int CirclePageIndicator_snap = 6;
        public static int CirclePageIndicator_strokeColor = 7;
        public static int CirclePageIndicator_strokeWidth = 8;
        /**
         * Six elements that match the six vpi attr fields value for value and in the same
         * ascending order.
         */
        public static int[] ViewPagerIndicator = {
                0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e
        };
        /**
         * ViewPagerIndicator indexes 0 to 5 follow the array order: vpiCirclePageIndicatorStyle =
         * 0 selects 0x7f040259, and vpiUnderlinePageIndicatorStyle = 5 selects 0x7f04025e.
         */
        public static int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;

        /**
         * A private constructor that nobody can invoke.
         */
        private styleable() {
        }
    }

    /**
     * Three xml identifiers on consecutive values 0x7f130000 to 0x7f130002.
     */
    public static final class xml {
        /**
         * guide_media_settings and mediasync_settings are distinct resources; mediasync here is
         * lowercase, unlike the mediaSync_ strings.
         */
        public static int guide_media_settings = 0x7f130000;
        public static int mediasync_settings = 0x7f130001;
        public static int settings = 0x7f130002;

        /**
         * A private constructor that nobody can invoke.
         */
        private xml() {
        }
    }
}
