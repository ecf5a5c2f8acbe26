package com.example.test_dezign;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ind_accent = 2131034208;
        public static int ind_accent_yellow = 2131034209;
        public static int ind_background = 2131034210;
        public static int ind_background_dark = 2131034211;
        public static int ind_error = 2131034212;
        public static int ind_surface = 2131034213;
        public static int ind_surface_dark = 2131034214;
        public static int ind_text_primary = 2131034215;
        public static int ind_text_secondary = 2131034216;
        public static int switch_track_color_selector = 2131035064;
        public static int white = 2131035067;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_industrial_input = 2131165306;
        public static int custom_progress_bar = 2131165315;
        public static int dialog_background_dark = 2131165321;
        public static int ic_close = 2131165331;
        public static int ic_filter = 2131165334;
        public static int ic_inventory_updated = 2131165335;
        public static int ic_launcher_background = 2131165337;
        public static int ic_launcher_foreground = 2131165338;
        public static int ic_razdel = 2131165347;
        public static int ic_receiving = 2131165348;
        public static int ic_settings = 2131165350;
        public static int ic_shipping = 2131165351;
        public static int ic_stock = 2131165352;
        public static int ic_transfer = 2131165353;
        public static int item_finish = 2131165354;
        public static int item_selector = 2131165355;
        public static int item_selector_and_finish = 2131165356;

        private drawable() {
        }
    }

    public static final class id {
        public static int ButtonTest = 2131230723;
        public static int Cell = 2131230725;
        public static int CollectedLine = 2131230726;
        public static int Fact = 2131230728;
        public static int Nom = 2131230731;
        public static int NomArt = 2131230732;
        public static int Plan = 2131230733;
        public static int addBD = 2131230799;
        public static int bottom_panel = 2131230830;
        public static int btnCancel = 2131230835;
        public static int btnComplete = 2131230836;
        public static int btnConfirm = 2131230837;
        public static int btnReset = 2131230838;
        public static int btnSplit = 2131230839;
        public static int btn_login = 2131230840;
        public static int btn_settings_gear = 2131230841;
        public static int cardInventory = 2131230846;
        public static int cardReceiving = 2131230847;
        public static int cardShipping = 2131230848;
        public static int cardStock = 2131230849;
        public static int cardTransfer = 2131230850;
        public static int etQuantity = 2131230932;
        public static int et_login = 2131230933;
        public static int et_password = 2131230934;
        public static int loading_spinner = 2131230999;
        public static int nameBD = 2131231060;
        public static int nameSpace = 2131231061;
        public static int nameWEB = 2131231062;
        public static int pbOverall = 2131231116;
        public static int rv_docs = 2131231139;
        public static int rv_items = 2131231140;
        public static int top_panel = 2131231244;
        public static int tvDialogStock = 2131231257;
        public static int tvDialogTitle = 2131231258;
        public static int tvOrderNumber = 2131231259;
        public static int tvOrderStatus = 2131231260;
        public static int tvOrderTime = 2131231261;
        public static int tvOrderTimeData = 2131231262;
        public static int tvOrderWarehouse = 2131231263;
        public static int tv_header = 2131231264;
        public static int usingHttps = 2131231270;
        public static int view_background_left = 2131231273;
        public static int view_background_right = 2131231274;
        public static int view_foreground = 2131231275;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_doc_details = 2131427356;
        public static int activity_doc_list = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_menu = 2131427359;
        public static int activity_settings = 2131427360;
        public static int dialog_quantity = 2131427377;
        public static int item_document = 2131427380;
        public static int item_menu = 2131427381;
        public static int item_table_row = 2131427382;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int warehouse_loading = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Test_dezign = 2131820663;
        public static int DashboardCardContent = 2131820838;
        public static int DashboardCardStyle = 2131820839;
        public static int DashboardIcon = 2131820840;
        public static int DashboardText = 2131820841;
        public static int IndustrialDark_AlertDialog = 2131820842;
        public static int IndustrialDark_DialogButton = 2131820843;
        public static int Theme_Test_dezign = 2131821247;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951622;

        private xml() {
        }
    }
}
