package com.qihoo.security.lib.appbox;

public final class R {

    public static final class color {
        public static final int appbox_bg_color = 2131689481;
        public static final int appbox_click_mask_color = 2131689482;
        public static final int appbox_default_style_color = 2131689483;
        public static final int black = 2131689488;
        public static final int blue = 2131689489;
        public static final int dark = 2131689532;
        public static final int google_side_color = 2131689549;
        public static final int green = 2131689550;
        public static final int green_site = 2131689551;
        public static final int green_site_bnt_pressed = 2131689552;
        public static final int link_color_blue = 2131689557;
        public static final int link_color_pressed = 2131689558;
        public static final int normal_text_color = 2131689571;
        public static final int red = 2131689580;
        public static final int transparent = 2131689594;
        public static final int tx_c = 2131689595;
        public static final int tx_d = 2131689596;
        public static final int tx_e = 2131689597;
        public static final int visit_site_bnt_text_bg = 2131689705;
        public static final int white = 2131689686;
        public static final int yellow = 2131689687;
    }

    public static final class dimen {
        public static final int appbox_action_bar_height = 2131492974;
        public static final int appbox_ad_card_margin_left = 2131492975;
        public static final int appbox_round_img_margin = 2131492976;
        public static final int appbox_round_radius = 2131492977;
        public static final int appbox_tab_indicator_height = 2131492978;
    }

    public static final class drawable {
        public static final int apbox_dialog_bg = 2130837585;
        public static final int apbox_open_progress = 2130837586;
        public static final int appbox_action_bar_top_shadow_bg = 2130837587;
        public static final int appbox_game_default_bg = 2130837588;
        public static final int appbox_game_icon = 2130837589;
        public static final int appbox_ic_action_back = 2130837590;
        public static final int appbox_ic_action_logo = 2130837591;
        public static final int appbox_img_default = 2130837592;
        public static final int appbox_loading = 2130837593;
        public static final int appbox_open_logo = 2130837594;
        public static final int appbox_progress = 2130837595;
        public static final int appbox_rating_star = 2130837596;
        public static final int appbox_rating_star_dark = 2130837597;
        public static final int appbox_rating_star_dark_background = 2130837598;
        public static final int appbox_shadow_bg = 2130837599;
        public static final int appbox_shadow_bottom = 2130837600;
        public static final int appbox_shadow_top = 2130837601;
        public static final int appbox_title_mask = 2130837602;
        public static final int google_ad_icon = 2130837658;
        public static final int google_play = 2130837659;
        public static final int install_bnt_bg = 2130837805;
        public static final int result_adv_card_icon = 2130837809;
        public static final int round_tx_e_backgroud = 2130837810;
        public static final int round_white_backgroud = 2130837811;
        public static final int visit_site_bnt_bg = 2130838161;
        public static final int visit_site_normal = 2130838162;
        public static final int visit_site_press = 2130838163;
    }

    public static final class id {
        public static final int appbox_action_back_btn = 2131755127;
        public static final int appbox_action_bar_layout = 2131755126;
        public static final int appbox_action_title = 2131755128;
        public static final int appbox_ad_btn_view = 2131755141;
        public static final int appbox_ad_click_mask = 2131755143;
        public static final int appbox_ad_creatives_view = 2131755142;
        public static final int appbox_ad_icon_view = 2131755151;
        public static final int appbox_ad_rating = 2131755140;
        public static final int appbox_ad_regist = 2131755138;
        public static final int appbox_ad_title_view = 2131755139;
        public static final int appbox_ad_type_view = 2131755152;
        public static final int appbox_adv_dialog_bg = 2131755144;
        public static final int appbox_adv_dialog_progress = 2131755145;
        public static final int appbox_data_empty_retry_view = 2131755135;
        public static final int appbox_data_loadding_view = 2131755136;
        public static final int appbox_data_nodata_view = 2131755137;
        public static final int appbox_empty = 2131755159;
        public static final int appbox_game_icon_view = 2131755150;
        public static final int appbox_load_more_click = 2131755156;
        public static final int appbox_load_more_list_view = 2131755134;
        public static final int appbox_load_more_progressbar = 2131755155;
        public static final int appbox_load_more_retry = 2131755157;
        public static final int appbox_loading = 2131755147;
        public static final int appbox_no_more_load = 2131755158;
        public static final int appbox_retry_btn = 2131755149;
        public static final int appbox_retry_msg = 2131755148;
        public static final int appbox_tab_header_shadow = 2131755130;
        public static final int appbox_tab_indicator = 2131755129;
        public static final int appbox_tb_icon = 2131755153;
        public static final int appbox_tb_title = 2131755154;
        public static final int appbox_type_empty_view = 2131755132;
        public static final int appbox_type_loadding_view = 2131755133;
        public static final int appbox_type_loading_progressbar = 2131755146;
        public static final int appbox_vertical_icon_card1 = 2131755160;
        public static final int appbox_vertical_icon_card2 = 2131755161;
        public static final int appbox_vertical_icon_card3 = 2131755162;
        public static final int appbox_viewpager = 2131755131;
        public static final int appbox_viewpager_cards = 2131755163;
        public static final int contentad_body = 2131755168;
        public static final int contentad_headline = 2131755167;
        public static final int contentad_image = 2131755170;
        public static final int contentad_logo = 2131755165;
        public static final int download_btn = 2131755166;
        public static final int google_play_icon = 2131755169;
        public static final int root = 2131755171;
        public static final int root_layout = 2131755164;
    }

    public static final class layout {
        public static final int appbox_activity_layout = 2130968603;
        public static final int appbox_advdata_int_type_layout = 2130968604;
        public static final int appbox_creatives_card = 2130968605;
        public static final int appbox_dialog_loading = 2130968606;
        public static final int appbox_empty_loadding = 2130968607;
        public static final int appbox_empty_nodata_layout = 2130968608;
        public static final int appbox_empty_retry_layout = 2130968609;
        public static final int appbox_game_img = 2130968610;
        public static final int appbox_horizontal_icon_card = 2130968611;
        public static final int appbox_icon_title_view = 2130968612;
        public static final int appbox_load_more_layout = 2130968613;
        public static final int appbox_vertical_icon_card = 2130968614;
        public static final int appbox_vertical_icon_cards = 2130968615;
        public static final int appbox_viewpager_card = 2130968616;
        public static final int appbox_viewpager_cards = 2130968617;
        public static final int avd_card_common_content_layout = 2130968618;
        public static final int avd_card_common_install_horizontal_layout = 2130968619;
        public static final int avd_card_google_app_install_horizontal = 2130968620;
        public static final int avd_card_google_content = 2130968621;
    }

    public static final class string {
        public static final int app_box_app_is_not_installed = 2131231395;
        public static final int app_label = 2131231397;
        public static final int appbox_default_action_title = 2131230741;
        public static final int appbox_game_hot = 2131230742;
        public static final int appbox_game_top = 2131230743;
        public static final int appbox_load_fail_retry = 2131230744;
        public static final int appbox_loading = 2131230745;
        public static final int appbox_no_data = 2131230746;
        public static final int appbox_retry = 2131230747;
        public static final int appbox_toast_no_browser_installed = 2131230748;
        public static final int des_appbox_action_back_btn = 2131231454;
        public static final int des_appbox_action_bar_layout = 2131231455;
        public static final int des_appbox_tab_indicator = 2131231456;
        public static final int des_appbox_tab_indicator_layout = 2131231457;
        public static final int des_appbox_type_empty_layout = 2131231458;
        public static final int des_appbox_type_loadding = 2131231459;
        public static final int des_appbox_viewpager = 2131231460;
        public static final int google_play = 2131231465;
        public static final int install = 2131231467;
        public static final int visit_site = 2131231589;
    }

    public static final class style {
        public static final int appbox_ms_ratingBar_style = 2131558857;
    }
}
