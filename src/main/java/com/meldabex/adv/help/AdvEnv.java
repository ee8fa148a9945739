package com.meldabex.adv.help;

/**
 * Shared constants for the ad module. The numeric groups are matched against fields on AdvData,
 * AdvSpace and AdvType.
 */
public class AdvEnv {

	public static final boolean DEBUG = false;

	public static final String PKG_GOOGLE_PLAY = "com.android.vending";
	public static final String PKG_FACE_BOOK = "com.facebook.katana";

	/**
	 * Source ids, compared against AdvData.sid and AdvSpace.sid. There is no id 5, so the values
	 * are not contiguous.
	 */
	public static final int ADV_SID_SPARE = 0;
	public static final int ADV_SID_FACEBOOK = 1;
	public static final int ADV_SID_API = 2;
	public static final int ADV_SID_GOOGLE = 3;
	public static final int ADV_SID_APPLOVIN = 4;
	public static final int ADV_SID_UC = 6;
	public static final int ADV_SID_VK = 7;
	public static final int ADV_SID_FLURRY = 8;
	public static final int ADV_SID_PR = 100;

	//0-隐藏广告位
	public static final int ADV_STATE_HIDE = 0;
	//1-显示广告位
	public static final int ADV_STATE_SHOW = 1;

	public static final int ADV_REQUEST_CODE_SUCCESS = 0;
	public static final int ADV_REQUEST_CODE_FAILED = 1;

	/**
	 * Same codes as AdvData.openType: 1 pre-parse, 2 Google Play, 3 browser.
	 */
	public static final int ADV_OPENTYPE_PREPARSE = 1;
	public static final int ADV_OPENTYPE_GOOGLEPLAY = 2;
	public static final int ADV_OPENTYPE_BROWSER = 3;

	public static final int ADV_PARSER_TYPE_BROWSER = 1;

	/**
	 * 并发解析所有的广告
	 */
	public static final int ADV_PARSER_TYPE_PARALLEL = 2;

	/**
	 * request一个，验证成功就显示，不成功显示下一个
	 */
	public static final int ADV_PARSER_TYPE_SERIAL = 3;
	/**
	 * 11,只显示icon
	 */
	public static final int ADV_TP_ICON_ONLY = 11;

	/**
	 * 12,显示icon和大图,默认
	 */
	public static final int ADV_TP_ICON_AND_BIGIMG = 12;

	/**
	 * 13, 混合模式
	 */
	public static final int ADV_TP_ICON_AND_BIGIMG_MIX = 13;

	/**
	 * 广告位功能开关
	 */
	//是否预加载广告
	public static final int FLAG_ADV_PRE_LOAD = 1;
	//广告展示后请求fb
	public static final int FLAG_REQUEST_FB_AFTER_SHOW = 2;
	//广告位一直从timer取数据
	public static final int FLAG_TIMER_EVENT_BUS = 3;
	//广告位，立即取数据
	public static final int FLAG_IMM_GET_DATA = 4;

}
