package digital.layers.Portal;

public final class R {

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static int aqua = 2131099677;
        public static int aqua10 = 2131099678;
        public static int aquaDark = 2131099679;
        public static int black = 2131099684;
        public static int black10 = 2131099685;
        public static int colorAccent = 2131099704;
        public static int colorPrimary = 2131099705;
        public static int colorPrimaryDark = 2131099706;
        public static int danger = 2131099718;
        public static int danger10 = 2131099719;
        public static int dialogIcon = 2131099758;
        public static int gray30 = 2131099790;
        public static int gray40 = 2131099791;
        public static int gray60 = 2131099792;
        public static int gray70 = 2131099793;
        public static int lead = 2131099799;
        public static int lead10 = 2131099800;
        public static int leadLight = 2131099801;
        public static int link = 2131099802;
        public static int salmon = 2131100338;
        public static int white = 2131100351;
        public static int white10 = 2131100352;

        private color() {
        }
    }

    public static final class dimen {
        public static int portal_bar_height = 2131165887;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int btn_close = 2131230847;
        public static int close = 2131230852;
        public static int ic_btn_close_normal = 2131230887;
        public static int ic_btn_close_pressed = 2131230888;
        public static int ic_camera = 2131230895;
        public static int ic_cloud_download = 2131230899;
        public static int ic_ellipsis_v = 2131230900;
        public static int ic_exit = 2131230903;
        public static int ic_link = 2131230908;
        public static int ic_media_chooser_launcher_background = 2131230912;
        public static int ic_media_chooser_launcher_foreground = 2131230913;
        public static int ic_microphone = 2131230914;
        public static int ic_return = 2131230924;
        public static int ic_save = 2131230925;
        public static int ic_share = 2131230927;
        public static int ic_wifi_slash = 2131230929;
        public static int launcher_rounded_bar = 2131230931;
        public static int rounded_bottom_sheet = 2131231004;
        public static int rounded_modal_sheet = 2131231005;
        public static int star = 2131231007;
        public static int star_selected = 2131231008;
        public static int transparent_bg_bordered = 2131231012;
        public static int transparent_bg_bordered_button = 2131231013;

        private drawable() {
        }
    }

    public static final class font {
        public static int nunito = 2131296256;
        public static int nunito_bold = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static int PDFView = 2131361799;
        public static int actionGroup = 2131361842;
        public static int actionIcon = 2131361843;
        public static int actionSubtitle = 2131361844;
        public static int actionTitle = 2131361845;
        public static int barcode_scanner = 2131361884;
        public static int bottomSheet = 2131361891;
        public static int btnNegative = 2131361899;
        public static int btnPositive = 2131361900;
        public static int buttonsLayout = 2131361905;
        public static int close = 2131361924;
        public static int contentWebview = 2131361931;
        public static int dialogBtnGroup = 2131361952;
        public static int dialogInputText = 2131361953;
        public static int downloadButton = 2131361961;
        public static int fileName = 2131361987;
        public static int fileViewerContainer = 2131361988;
        public static int fileViewerProgressBar = 2131361989;
        public static int inputTextGroup = 2131362033;
        public static int linearLayout = 2131362048;
        public static int linearLayout2 = 2131362049;
        public static int message = 2131362079;
        public static int negativeReviewCloseButton = 2131362120;
        public static int noSupportText = 2131362123;
        public static int onErrorText = 2131362131;
        public static int optionsButton = 2131362132;
        public static int portalIcon = 2131362150;
        public static int portalSubTitle = 2131362151;
        public static int portalTitle = 2131362152;
        public static int progressBar = 2131362156;
        public static int returnButton = 2131362164;
        public static int reviewButtonNegative = 2131362166;
        public static int reviewButtonPositive = 2131362167;
        public static int reviewCloseButton = 2131362168;
        public static int reviewFeedbackDescription = 2131362169;
        public static int reviewFeedbackInput = 2131362170;
        public static int reviewFeedbackSend = 2131362171;
        public static int reviewStore = 2131362172;
        public static int reviewStoreDescription = 2131362173;
        public static int reviewStoreLater = 2131362174;
        public static int reviewTitle = 2131362175;
        public static int rootView = 2131362181;
        public static int shareButton = 2131362222;
        public static int textInputLayout = 2131362277;
        public static int toolbar2 = 2131362297;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_portal = 2131558431;
        public static int document_review = 2131558452;
        public static int document_review_feedback = 2131558453;
        public static int document_review_store = 2131558454;
        public static int document_viewer = 2131558455;
        public static int document_viewer_bottom_sheet = 2131558456;
        public static int layout_portal_dialog = 2131558462;
        public static int layout_portal_title = 2131558463;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_media_chooser_launcher = 2131689475;
        public static int ic_media_chooser_launcher_round = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int Message_share = 2131886080;
        public static int activity_name = 2131886108;
        public static int allow = 2131886110;
        public static int cancel = 2131886136;
        public static int confirm = 2131886159;
        public static int could_not_be_opened = 2131886161;
        public static int default_portal_title = 2131886162;
        public static int deny = 2131886165;
        public static int download = 2131886166;
        public static int download_failed = 2131886167;
        public static int download_success = 2131886168;
        public static int download_success_notification = 2131886169;
        public static int downloading_file = 2131886170;
        public static int exit = 2131886183;
        public static int fetch_notification_default_channel_id = 2131886191;
        public static int fetch_notification_default_channel_name = 2131886192;
        public static int fetch_notification_download_cancel = 2131886193;
        public static int fetch_notification_download_complete = 2131886194;
        public static int fetch_notification_download_downloading = 2131886195;
        public static int fetch_notification_download_eta_hrs = 2131886196;
        public static int fetch_notification_download_eta_min = 2131886197;
        public static int fetch_notification_download_eta_sec = 2131886198;
        public static int fetch_notification_download_failed = 2131886199;
        public static int fetch_notification_download_pause = 2131886200;
        public static int fetch_notification_download_paused = 2131886201;
        public static int fetch_notification_download_resume = 2131886202;
        public static int fetch_notification_download_retry = 2131886203;
        public static int fetch_notification_download_starting = 2131886204;
        public static int file = 2131886205;
        public static int gallery = 2131886207;
        public static int hello_blank_fragment = 2131886213;
        public static int install_app_text = 2131886217;
        public static int install_app_title = 2131886218;
        public static int keep_like_this = 2131886220;
        public static int later = 2131886221;
        public static int layers_app_config = 2131886222;
        public static int message_blocked_resource_origin = 2131886265;
        public static int message_blocked_resources = 2131886266;
        public static int message_cannot_download = 2131886267;
        public static int message_cannot_open_link = 2131886268;
        public static int message_confirm_close = 2131886269;
        public static int message_continue_with_external_link = 2131886270;
        public static int message_disconnected = 2131886271;
        public static int message_disconnected_title = 2131886272;
        public static int message_download = 2131886273;
        public static int message_failed_select_file = 2131886274;
        public static int message_missing_permission_to_download = 2131886275;
        public static int message_no_support_file = 2131886276;
        public static int message_on_document_viewer_error = 2131886277;
        public static int message_start_download = 2131886278;
        public static int missing_app_id = 2131886279;
        public static int missing_apps_admin_permission = 2131886280;
        public static int missing_install_apps_feature = 2131886281;
        public static int new_version_install = 2131886345;
        public static int next_time = 2131886346;
        public static int now = 2131886347;
        public static int ok = 2131886348;
        public static int permission_audio = 2131886354;
        public static int permission_audio_and_video = 2131886355;
        public static int permission_video = 2131886356;
        public static int request_permissions = 2131886359;
        public static int review = 2131886360;
        public static int review_choose_stars = 2131886361;
        public static int review_description = 2131886362;
        public static int review_feedback_description = 2131886363;
        public static int review_feedback_input_hint = 2131886364;
        public static int review_feedback_title = 2131886365;
        public static int review_negative = 2131886366;
        public static int review_positive = 2131886367;
        public static int review_star = 2131886368;
        public static int review_store_description = 2131886369;
        public static int review_store_title = 2131886370;
        public static int review_title = 2131886371;
        public static int send = 2131886376;
        public static int stay = 2131886380;
        public static int stay_here = 2131886381;
        public static int unable_to_install_app = 2131886383;
        public static int unable_to_recover_app_info = 2131886384;
        public static int unable_to_retrieve_app_id = 2131886385;
        public static int will_be_open_in_browser = 2131886386;

        private string() {
        }
    }

    public static final class style {
        public static int AppBottomSheetDialogTheme = 2131951625;
        public static int AppModalStyle = 2131951626;
        public static int AppRoundedModalStyle = 2131951627;
        public static int Layers = 2131951913;
        public static int Layers_Button = 2131951914;
        public static int Layers_Button_Outline = 2131951915;
        public static int Layers_Button_Secondary = 2131951916;
        public static int Layers_Button_Shape = 2131951917;
        public static int Layers_NoActionBar = 2131951918;
        public static int Layers_ProgressBar = 2131951919;
        public static int Layers_Text = 2131951920;
        public static int Layers_Text_Body1 = 2131951921;
        public static int Layers_Text_Body2 = 2131951922;
        public static int Layers_Text_Caption = 2131951923;
        public static int Layers_Text_SubTitle = 2131951924;
        public static int Layers_Text_Title = 2131951925;

        private style() {
        }
    }

    private R() {
    }
}
