package com.meldabex.adv;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010020;
        public static final int adSizes = 0x7f010021;
        public static final int adUnitId = 0x7f010022;
        public static final int imageAspectRatio = 0x7f0100dc;
        public static final int circleCrop = 0x7f0100dd;
        public static final int imageAspectRatioAdjust = 0x7f0100db;
        public static final int limit = 0x7f0100f2;
        public static final int imageRatio = 0x7f0100f3;
    }
    public static final class drawable {
        public static final int apbox_dialog_bg=0x7f020051;
        public static final int apbox_open_progress=0x7f020052;
        public static final int appbox_open_logo=0x7f02005a;
        public static final int rating_star=0x7f02012f;
        public static final int picker_rating_star=0x7f02012e;
    }
    public static final class id {
        public static final int task_id_for_image_loading=0x7f10000c;
        public static final int adjust_height=0x7f100037;
        public static final int adjust_width=0x7f100038;
        public static final int none=0x7f100014;
        public static final int appbox_adv_dialog_bg=0x7f100088;
        public static final int appbox_adv_dialog_progress=0x7f100089;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0e0007;
    }
    public static final class layout {
        public static final int appbox_dialog_loading=0x7f04001e;
    }
    public static final class mipmap {
         public static final int rating_star_dark_background=0x7f030001;
         public static final int rating_star_dark=0x7f030000;
         public static final int white_star_background=0x7f030002;
         public static final int white_star_progress=0x7f030003;
     }
    public static final class string {
        public static final int store_picture_message=0x7f0802ef;
        public static final int create_calendar_message=0x7f0802ad;
        public static final int protection_network_invaild_dlg_title=0x7f08002b;
        public static final int decline=0x7f0802dd;
        public static final int accept=0x7f0802a4;
        public static final int store_picture_title=0x7f0802f0;
        public static final int create_calendar_title=0x7f0802ae;
        public static final int appbox_loading=0x7f080019;
        public static final int app_box_app_is_not_installed=0x7f0802a3;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f0802a7;
        public static final int auth_google_play_services_client_google_display_name=0x7f0802a8;
        public static final int common_google_play_services_unknown_issue=0x7f080013;
        public static final int appbox_toast_no_browser_installed=0x7f08001c;
    }
    public static final class style {
        public static final int App_Dialog=0x7f0d00c7;
        public static final int Theme_IAPTheme=0x7f0d0174;
        public static final int ms_ratingBar_style=0x7f0d01ca;
    }
    public static final class styleable {
        public static final int[] AdsAttrs={
            R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };
        public static final int[] LoadingImageView={
            R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop
        };
        public static final int[] RatioImageView={
                R.attr.limit, R.attr.imageRatio
        };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adSizes=1;
        public static final int AdsAttrs_adUnitId=2;
        public static final int LoadingImageView_circleCrop=2;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int RatioImageView_imageRatio=1;
        public static final int RatioImageView_limit = 0;
    }
}
