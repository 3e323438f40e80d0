package com.cynobex.usagemonitor.android;

/**
 * Resource ids used by the app code, grouped by kind. Each field is the aapt-generated R constant of
 * the same name, so AppResources and R give the same id and the fields can be case labels.
 * ResourceIds holds the main-screen colours (title colours, copy text and backgrounds).
 */
public final class AppResources {

    public static final class Id {
        public static final int action_help = R.id.action_help;
        public static final int action_search = R.id.action_search;
        public static final int answersList = R.id.answersList;
        public static final int BodyText = R.id.BodyText;
        public static final int bodyText = R.id.bodyText;
        public static final int BodyTextTitle = R.id.BodyTextTitle;
        public static final int button = R.id.button;
        public static final int ConnectToDevWarning = R.id.ConnectToDevWarning;
        public static final int currentScaleValue = R.id.currentScaleValue;
        public static final int diarySetupContainer = R.id.diarySetupContainer;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int drawerTextView = R.id.drawerTextView;
        public static final int edittext = R.id.edittext;
        public static final int emptyButton = R.id.emptyButton;
        public static final int emptyText = R.id.emptyText;
        public static final int ExpiryTextView = R.id.ExpiryTextView;
        public static final int hintTextView = R.id.hintTextView;
        public static final int infoTextView = R.id.infoTextView;
        public static final int left_drawer = R.id.left_drawer;
        public static final int main_menu_debug_item = R.id.main_menu_debug_item;
        public static final int main_menu_register_item = R.id.main_menu_register_item;
        public static final int main_menu_upload_item = R.id.main_menu_upload_item;
        public static final int MainButton = R.id.MainButton;
        public static final int MainHelpCallButton = R.id.MainHelpCallButton;
        public static final int MainHelpContactSupportInfoLayout = R.id.MainHelpContactSupportInfoLayout;
        public static final int MainHelpContactSupportText = R.id.MainHelpContactSupportText;
        public static final int MainHelpContactSupportTitle = R.id.MainHelpContactSupportTitle;
        public static final int MainHelpEmailButton = R.id.MainHelpEmailButton;
        public static final int MainHelpSeparator = R.id.MainHelpSeparator;
        public static final int MainHelpSupportInfoButton = R.id.MainHelpSupportInfoButton;
        public static final int MainLogo = R.id.MainLogo;
        public static final int MainScreenLayout = R.id.MainScreenLayout;
        public static final int maxTextView = R.id.maxTextView;
        public static final int midTextView = R.id.midTextView;
        public static final int minTextView = R.id.minTextView;
        public static final int MySurveysNavList = R.id.MySurveysNavList;
        public static final int NavTextView = R.id.NavTextView;
        public static final int nextButton = R.id.nextButton;
        public static final int positiveButton = R.id.positiveButton;
        public static final int previousButton = R.id.previousButton;
        public static final int QuestionContainer = R.id.QuestionContainer;
        public static final int questionTextContainer = R.id.questionTextContainer;
        public static final int questionTextView = R.id.questionTextView;
        public static final int radioGroup = R.id.radioGroup;
        public static final int RegHelpForgottenPasswordEmailEdit = R.id.RegHelpForgottenPasswordEmailEdit;
        public static final int RegHelpForgottenPasswordLayout = R.id.RegHelpForgottenPasswordLayout;
        public static final int RegHelpForgottenPasswordSubmitButton = R.id.RegHelpForgottenPasswordSubmitButton;
        public static final int RegHelpSeparator = R.id.RegHelpSeparator;
        public static final int RegHelpSupportEmailButton = R.id.RegHelpSupportEmailButton;
        public static final int reminderBlurb = R.id.reminderBlurb;
        public static final int scaleBar = R.id.scaleBar;
        public static final int scrollContainer = R.id.scrollContainer;
        public static final int scrollImage = R.id.scrollImage;
        public static final int SecondarySurveyInfoContainer = R.id.SecondarySurveyInfoContainer;
        public static final int SettingsDataAppVersion = R.id.SettingsDataAppVersion;
        public static final int SettingsDataLastUploadTime = R.id.SettingsDataLastUploadTime;
        public static final int SettingsDataPassiveSettingsRevision = R.id.SettingsDataPassiveSettingsRevision;
        public static final int SettingsDataSendDataButton = R.id.SettingsDataSendDataButton;
        public static final int SettingsDataSurveySettingsRevision = R.id.SettingsDataSurveySettingsRevision;
        public static final int SettingsDataTestVpnButton = R.id.SettingsDataTestVpnButton;
        public static final int SettingsPrivacyLayout = R.id.SettingsPrivacyLayout;
        public static final int SettingsPrivacyLayoutSetTime = R.id.SettingsPrivacyLayoutSetTime;
        public static final int SettingsPrivacyLayoutShowTime = R.id.SettingsPrivacyLayoutShowTime;
        public static final int SettingsPrivacyModeSeparator = R.id.SettingsPrivacyModeSeparator;
        public static final int SettingsPrivacySetButton = R.id.SettingsPrivacySetButton;
        public static final int SettingsPrivacySpinner = R.id.SettingsPrivacySpinner;
        public static final int SettingsPrivacyStatusText = R.id.SettingsPrivacyStatusText;
        public static final int SettingsPrivacyTimeRemainingText = R.id.SettingsPrivacyTimeRemainingText;
        public static final int SettingsPrivacyToggleButton = R.id.SettingsPrivacyToggleButton;
        public static final int SettingsReRegisterLayout = R.id.SettingsReRegisterLayout;
        public static final int sleepButton = R.id.sleepButton;
        public static final int sleepContainer = R.id.sleepContainer;
        public static final int SplashScreenLogo = R.id.SplashScreenLogo;
        public static final int StatusBarLayout = R.id.StatusBarLayout;
        public static final int StatusTextView = R.id.StatusTextView;
        public static final int submitButton = R.id.submitButton;
        public static final int subtitleTextView = R.id.subtitleTextView;
        public static final int surveyProgressBar = R.id.surveyProgressBar;
        public static final int surveysEmptyView = R.id.surveysEmptyView;
        public static final int surveysList = R.id.surveysList;
        public static final int surveysNavBadgeText = R.id.surveysNavBadgeText;
        public static final int SurveySubTitletextView = R.id.SurveySubTitletextView;
        public static final int SurveyTitleTextView = R.id.SurveyTitleTextView;
        public static final int timeButton = R.id.timeButton;
        public static final int timeNote = R.id.timeNote;
        public static final int timePicker = R.id.timePicker;
        public static final int timeText = R.id.timeText;
        public static final int titleBar = R.id.titleBar;
        public static final int titleText = R.id.titleText;
        public static final int tnsRussiaSyncContainer = R.id.tnsRussiaSyncContainer;
        public static final int TutorialsNavList = R.id.TutorialsNavList;
        public static final int wakeButton = R.id.wakeButton;
        public static final int wakeContainer = R.id.wakeContainer;
        public static final int wakeLateFragmentContainer = R.id.wakeLateFragmentContainer;
    }

    public static final class Layout {
        public static final int answers_grid_item = R.layout.answers_grid_item;
        public static final int grid_answers_fragment = R.layout.grid_answers_fragment;
        public static final int info_answers_fragment = R.layout.info_answers_fragment;
        public static final int main = R.layout.main;
        public static final int main_help_activity = R.layout.main_help_activity;
        public static final int my_surveys_activity = R.layout.my_surveys_activity;
        public static final int nav_list_item = R.layout.nav_list_item;
        public static final int navigation_drawer_list_item = R.layout.navigation_drawer_list_item;
        public static final int open_text_fragment = R.layout.open_text_fragment;
        public static final int question_header_item = R.layout.question_header_item;
        public static final int registration_help_activity = R.layout.registration_help_activity;
        public static final int reminder_time_fragment = R.layout.reminder_time_fragment;
        public static final int scale_answers_fragment = R.layout.scale_answers_fragment;
        public static final int select_device_activity = R.layout.select_device_activity;
        public static final int settings_activity = R.layout.settings_activity;
        public static final int single_button_notification_activity = R.layout.single_button_notification_activity;
        public static final int sleep_wake_activity = R.layout.sleep_wake_activity;
        public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
        public static final int spinner_item = R.layout.spinner_item;
        public static final int support_data_activity = R.layout.support_data_activity;
        public static final int survey_question = R.layout.survey_question;
        public static final int surveys_list = R.layout.surveys_list;
        public static final int surveys_list_item = R.layout.surveys_list_item;
        public static final int time_answer_activity = R.layout.time_answer_activity;
        public static final int tutorials_activity = R.layout.tutorials_activity;
        public static final int wake_late_reminder_activity = R.layout.wake_late_reminder_activity;
    }

    public static final class StringRes {
        public static final int app_name = R.string.app_name;
        public static final int app_status_additional_info = R.string.app_status_additional_info;
        public static final int app_status_device_deactivated = R.string.app_status_device_deactivated;
        public static final int app_status_last_upload = R.string.app_status_last_upload;
        public static final int app_status_registered = R.string.app_status_registered;
        public static final int app_status_single_scan_complete = R.string.app_status_single_scan_complete;
        public static final int app_status_single_scan_upload_failed = R.string.app_status_single_scan_upload_failed;
        public static final int app_status_version = R.string.app_status_version;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int dialog_okay = R.string.dialog_okay;
        public static final int diaries_string_replacement = R.string.diaries_string_replacement;
        public static final int diary_setup_title = R.string.diary_setup_title;
        public static final int drawer_close = R.string.drawer_close;
        public static final int drawer_open = R.string.drawer_open;
        public static final int half_hour_diary_entries_title = R.string.half_hour_diary_entries_title;
        public static final int late_day_questions_title = R.string.late_day_questions_title;
        public static final int late_reminder_done_button = R.string.late_reminder_done_button;
        public static final int late_reminder_picker_title = R.string.late_reminder_picker_title;
        public static final int late_reminder_purpose_note = R.string.late_reminder_purpose_note;
        public static final int late_reminder_purpose_text = R.string.late_reminder_purpose_text;
        public static final int late_reminder_time_label = R.string.late_reminder_time_label;
        public static final int main_help_screen_contact_support_body_text = R.string.main_help_screen_contact_support_body_text;
        public static final int main_help_screen_contact_support_title = R.string.main_help_screen_contact_support_title;
        public static final int main_screen_configured_body_text = R.string.main_screen_configured_body_text;
        public static final int main_screen_configured_body_text_title = R.string.main_screen_configured_body_text_title;
        public static final int main_screen_licence_declined_body_text = R.string.main_screen_licence_declined_body_text;
        public static final int main_screen_licence_declined_body_text_title = R.string.main_screen_licence_declined_body_text_title;
        public static final int main_screen_licence_declined_button_label = R.string.main_screen_licence_declined_button_label;
        public static final int main_screen_privacy_mode_body_text = R.string.main_screen_privacy_mode_body_text;
        public static final int main_screen_privacy_mode_body_text_title = R.string.main_screen_privacy_mode_body_text_title;
        public static final int main_screen_privacy_mode_button_label = R.string.main_screen_privacy_mode_button_label;
        public static final int main_screen_unconfigured_body_text = R.string.main_screen_unconfigured_body_text;
        public static final int main_screen_unconfigured_body_text_title = R.string.main_screen_unconfigured_body_text_title;
        public static final int main_screen_unconfigured_button_label = R.string.main_screen_unconfigured_button_label;
        public static final int my_surveys_half_hour_diary_item = R.string.my_surveys_half_hour_diary_item;
        public static final int my_surveys_lid_questions_item = R.string.my_surveys_lid_questions_item;
        public static final int my_surveys_surveys_item = R.string.my_surveys_surveys_item;
        public static final int nav_drawer_item_about = R.string.nav_drawer_item_about;
        public static final int nav_drawer_item_faqs = R.string.nav_drawer_item_faqs;
        public static final int nav_drawer_item_help = R.string.nav_drawer_item_help;
        public static final int nav_drawer_item_my_surveys = R.string.nav_drawer_item_my_surveys;
        public static final int nav_drawer_item_settings = R.string.nav_drawer_item_settings;
        public static final int nav_drawer_item_status = R.string.nav_drawer_item_status;
        public static final int no_surveys_empty_text = R.string.no_surveys_empty_text;
        public static final int practice_half_hour_title = R.string.practice_half_hour_title;
        public static final int practice_lid_questions_title = R.string.practice_lid_questions_title;
        public static final int practice_subtitle = R.string.practice_subtitle;
        public static final int pre_registration_support_email = R.string.pre_registration_support_email;
        public static final int questions_string_replacement = R.string.questions_string_replacement;
        public static final int reg_help_email_address_not_valid = R.string.reg_help_email_address_not_valid;
        public static final int reg_help_password_request_failed_button = R.string.reg_help_password_request_failed_button;
        public static final int reg_help_password_request_failed_message = R.string.reg_help_password_request_failed_message;
        public static final int reg_help_password_request_succeeded_button = R.string.reg_help_password_request_succeeded_button;
        public static final int reg_help_password_request_succeeded_message = R.string.reg_help_password_request_succeeded_message;
        public static final int reg_help_requesting_password = R.string.reg_help_requesting_password;
        public static final int register_complete_body_text = R.string.register_complete_body_text;
        public static final int register_complete_button_label = R.string.register_complete_button_label;
        public static final int register_email_address_not_valid = R.string.register_email_address_not_valid;
        public static final int register_errormessage_errorresponse = R.string.register_errormessage_errorresponse;
        public static final int register_errormessage_invalidcredentials = R.string.register_errormessage_invalidcredentials;
        public static final int register_errormessage_network_io_error = R.string.register_errormessage_network_io_error;
        public static final int register_errormessage_unknownresponse = R.string.register_errormessage_unknownresponse;
        public static final int register_more_info_needed_body_text = R.string.register_more_info_needed_body_text;
        public static final int register_more_info_needed_button_label = R.string.register_more_info_needed_button_label;
        public static final int register_password_not_valid = R.string.register_password_not_valid;
        public static final int register_progress_message = R.string.register_progress_message;
        public static final int register_take_survey_dialog_body_text = R.string.register_take_survey_dialog_body_text;
        public static final int register_take_survey_dialog_button_label = R.string.register_take_survey_dialog_button_label;
        public static final int reregister_confirmation_message = R.string.reregister_confirmation_message;
        public static final int set_time_button = R.string.set_time_button;
        public static final int settings_privacy_mode_120_mins = R.string.settings_privacy_mode_120_mins;
        public static final int settings_privacy_mode_15_mins = R.string.settings_privacy_mode_15_mins;
        public static final int settings_privacy_mode_180_mins = R.string.settings_privacy_mode_180_mins;
        public static final int settings_privacy_mode_30_mins = R.string.settings_privacy_mode_30_mins;
        public static final int settings_privacy_mode_45_mins = R.string.settings_privacy_mode_45_mins;
        public static final int settings_privacy_mode_60_mins = R.string.settings_privacy_mode_60_mins;
        public static final int settings_privacy_mode_90_mins = R.string.settings_privacy_mode_90_mins;
        public static final int settings_privacy_mode_description = R.string.settings_privacy_mode_description;
        public static final int settings_privacy_mode_enabled = R.string.settings_privacy_mode_enabled;
        public static final int settings_title_re_register = R.string.settings_title_re_register;
        public static final int single_scan_progress_message = R.string.single_scan_progress_message;
        public static final int sleep_time_picker_title = R.string.sleep_time_picker_title;
        public static final int status_diary_setup_body = R.string.status_diary_setup_body;
        public static final int status_diary_setup_button = R.string.status_diary_setup_button;
        public static final int status_diary_setup_title = R.string.status_diary_setup_title;
        public static final int status_downloading_surveys_body = R.string.status_downloading_surveys_body;
        public static final int status_downloading_surveys_title = R.string.status_downloading_surveys_title;
        public static final int status_network_issue_body = R.string.status_network_issue_body;
        public static final int status_network_issue_button = R.string.status_network_issue_button;
        public static final int status_network_issue_title = R.string.status_network_issue_title;
        public static final int status_outstanding_diaries_button = R.string.status_outstanding_diaries_button;
        public static final int status_outstanding_diaries_title = R.string.status_outstanding_diaries_title;
        public static final int status_outstanding_surveys_body = R.string.status_outstanding_surveys_body;
        public static final int status_outstanding_surveys_button = R.string.status_outstanding_surveys_button;
        public static final int status_outstanding_surveys_title = R.string.status_outstanding_surveys_title;
        public static final int status_practice_button = R.string.status_practice_button;
        public static final int status_sleep_wake_body = R.string.status_sleep_wake_body;
        public static final int status_sleep_wake_button = R.string.status_sleep_wake_button;
        public static final int status_sleep_wake_title = R.string.status_sleep_wake_title;
        public static final int status_survey_download_failed_body = R.string.status_survey_download_failed_body;
        public static final int status_survey_download_failed_button = R.string.status_survey_download_failed_button;
        public static final int status_survey_download_failed_title = R.string.status_survey_download_failed_title;
        public static final int status_touchpoints_complete_body = R.string.status_touchpoints_complete_body;
        public static final int status_touchpoints_complete_body_no_url = R.string.status_touchpoints_complete_body_no_url;
        public static final int status_touchpoints_complete_title = R.string.status_touchpoints_complete_title;
        public static final int status_touchpoints_configured_title = R.string.status_touchpoints_configured_title;
        public static final int status_touchpoints_day_n_body = R.string.status_touchpoints_day_n_body;
        public static final int status_vpn_permission_rejected_body = R.string.status_vpn_permission_rejected_body;
        public static final int status_vpn_permission_rejected_button = R.string.status_vpn_permission_rejected_button;
        public static final int status_vpn_permission_rejected_title = R.string.status_vpn_permission_rejected_title;
        public static final int support_data_email_subject = R.string.support_data_email_subject;
        public static final int support_data_vpn_test_failed_button = R.string.support_data_vpn_test_failed_button;
        public static final int support_data_vpn_test_failed_message = R.string.support_data_vpn_test_failed_message;
        public static final int support_data_vpn_test_progress_message = R.string.support_data_vpn_test_progress_message;
        public static final int support_data_vpn_test_succeeded_button = R.string.support_data_vpn_test_succeeded_button;
        public static final int support_data_vpn_test_succeeded_message = R.string.support_data_vpn_test_succeeded_message;
        public static final int survey_end_button = R.string.survey_end_button;
        public static final int survey_expired_dialog_message = R.string.survey_expired_dialog_message;
        public static final int survey_expired_dialog_title = R.string.survey_expired_dialog_title;
        public static final int survey_not_found_dialog_message = R.string.survey_not_found_dialog_message;
        public static final int survey_not_found_dialog_title = R.string.survey_not_found_dialog_title;
        public static final int survey_question_next_button = R.string.survey_question_next_button;
        public static final int surveys_string_replacement = R.string.surveys_string_replacement;
        public static final int surveys_title = R.string.surveys_title;
        public static final int time_picker_set_button = R.string.time_picker_set_button;
        public static final int title_main_help = R.string.title_main_help;
        public static final int title_my_Surveys = R.string.title_my_Surveys;
        public static final int title_registration_help = R.string.title_registration_help;
        public static final int title_settings = R.string.title_settings;
        public static final int title_support_data = R.string.title_support_data;
        public static final int touchpoints_complete_return_device = R.string.touchpoints_complete_return_device;
        public static final int tutorials_how_to_item = R.string.tutorials_how_to_item;
        public static final int tutorials_practice_half_hour_item = R.string.tutorials_practice_half_hour_item;
        public static final int tutorials_practice_lid_questions_item = R.string.tutorials_practice_lid_questions_item;
        public static final int tutorials_shipping_item = R.string.tutorials_shipping_item;
        public static final int tutorials_title = R.string.tutorials_title;
        public static final int view_my_data = R.string.view_my_data;
        public static final int wake_reminder_next_button = R.string.wake_reminder_next_button;
        public static final int wake_reminder_note = R.string.wake_reminder_note;
        public static final int wake_reminder_picker_title = R.string.wake_reminder_picker_title;
        public static final int wake_reminder_purpose_text = R.string.wake_reminder_purpose_text;
        public static final int wake_reminder_time_label = R.string.wake_reminder_time_label;
        public static final int wake_time_picker_title = R.string.wake_time_picker_title;
        public static final int zero_config_progress_message = R.string.zero_config_progress_message;
    }

    public static final class Bools {
        public static final int enable_tns_russia_counter_sync = R.bool.enable_tns_russia_counter_sync;
        public static final int register_with_password = R.bool.register_with_password;
        public static final int register_with_prov_id = R.bool.register_with_prov_id;
    }

    public static final class Color {
        public static final int copy_text = R.color.copy_text;
        public static final int fact_panel = R.color.fact_panel;
    }

    public static final class drawable {
        public static final int configured = R.drawable.configured;
        public static final int data = R.drawable.data;
        public static final int ic_about = R.drawable.ic_about;
        public static final int ic_dashboard = R.drawable.ic_dashboard;
        public static final int ic_faq = R.drawable.ic_faq;
        public static final int ic_help = R.drawable.ic_help;
        public static final int ic_navigation_drawer = R.drawable.ic_navigation_drawer;
        public static final int ic_settings = R.drawable.ic_settings;
        public static final int ic_surveys = R.drawable.ic_surveys;
        public static final int ic_tutorial = R.drawable.ic_tutorial;
        public static final int logo_standard = R.drawable.logo_standard;
        public static final int nav_drawer_debug = R.drawable.nav_drawer_debug;
        public static final int status_amber = R.drawable.status_amber;
        public static final int status_privacy = R.drawable.status_privacy;
        public static final int transparent96 = R.drawable.transparent96;
        public static final int unconfigured = R.drawable.unconfigured;
    }

    public static final class Plurals {
        public static final int minutes = R.plurals.minutes;
    }

    public static final class ResourceIds {
        public static final int activity_background = R.color.activity_background;
        public static final int copy_text = R.color.copy_text;
        public static final int main_screen_amber_title = R.color.main_screen_amber_title;
        public static final int main_screen_configured_title = R.color.main_screen_configured_title;
        public static final int main_screen_privacy_mode_title = R.color.main_screen_privacy_mode_title;
        public static final int main_screen_unconfigured_title = R.color.main_screen_unconfigured_title;
        public static final int splash_screen_background = R.color.splash_screen_background;
    }

    public static final class Styles {
        public static final int time_picker_dialog_theme = R.style.time_picker_dialog_theme;
    }

    public static final class Menu2 {
        public static final int help_menu = R.menu.help_menu;
        public static final int main_menu = R.menu.main_menu;
        public static final int search_menu = R.menu.search_menu;
    }
}
