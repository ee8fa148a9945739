package com.meldabex.adv.help.entity;

import com.facebook.ads.NativeAd;
import com.meldabex.adv.help.nativead.AlNativeAd;
import com.meldabex.adv.help.nativead.FlurryNativeAd;
import com.meldabex.adv.help.nativead.GpNativeAd;
import com.meldabex.adv.help.nativead.VkNativeAd;

import java.io.Serializable;

/**
 * 广告对象
 */
public class AdvData implements Serializable {

    /**
     * 0-普通滑动
     * 1-滑动立即出Adv
     */
    public static final int DRAG_DEFAULT = 0;
    public static final int DRAG_SHOW_ALL = 1;

    public int mid;
    public int pid;
    /**
     * 接口类型，见AdvEnv.ADV_SID_*
     */
    public int sid = 0;
    public int backupSid = 0;
    /**
     * 广告id
     */
    public String adid;

    public String adid2,impr2,openUrl2;
    /**
     * 广告标题
     */
    public String title;

    /**
     * 广告描述
     */
    public String des;

    /**
     * 广告星级
     */
    public float starLevel;

    /**
     * icon图片地址
     */
    public String icon;

     /**
     * 展示大图地址
     */
    public String creatives;

    /**
     * 跳转url地址
     */
    public String openUrl;

    /**
     * 打开方式：1-预解析，2-Google Play，3-浏览器
     */
    public int openType;

    /**
     * 展示样式类型
     * 11,icon
     * 12,icon和大图
     * 13,混合模式
     */
    public int tp;

    /**
     * 跳转按钮name
     */
    public String btnName;

    /**
     * 跳转按钮描述
     */
    public String btnDesc;

    /**
     * 包名
     */
    public String pkg;

    public String c1;
    public String c2;
    public String c3;
    public String p1;
    public String p2;

    public String click_callback;
    public String fbprUrl;

    /**
     * Transient, so native ad objects are dropped when this object is serialized, for example
     * through an Intent. The copy then holds only plain fields.
     */
    public transient NativeAd nativeAd = null;
    public transient FlurryNativeAd fNativeAd;
    public transient AlNativeAd alNativeAd = null;
	public transient GpNativeAd googleAd;
	public transient VkNativeAd vkAd;

	public String dev;

	public String market_url; // 跳转市场链接

	public String impr,size;
	
    public boolean hasStraightOff = false;
    public boolean hasRealTime = false;

    public boolean isCache;

    /**
     * Set by AdvReportHelper before a report is sent, so each object reports one show and one
     * click at most.
     */
    public boolean isReportShow;

    public boolean isReportClick;

    /**
     * One of DRAG_DEFAULT or DRAG_SHOW_ALL.
     */
    public int drag;

    public int parserType;

	public String installs;

    @Override
    public String toString() {
        return "AdvData [pid=" + pid +
                ", adid=" + adid + ", type=" + sid + ", title=" + title + ", des=" + des + ", starLevel=" + starLevel + ", icon=" + icon
                + ", creatives=" + creatives + ", openUrl=" + openUrl + ", openType=" + openType + ", tp=" + tp + ", btnName=" + btnName
                + ", btnDesc=" + btnDesc + ", c3=" + c3 + ", click_callback=" + click_callback
                + ", market_url=" + market_url + "]";
    }

	/**
	 * There is no separator before "adid". mid 1, pid 2, sid 3, adid "a", title "t" gives "mid=1
	 * pid=2 sid=3adida title=t".
	 */
	public String getKey() {
		return "mid="+mid+ " pid="+pid + " sid="+sid +"adid"+adid +" title="+title;
	}

    /**
     * Identity is mid, sid, pid, adid and title only, so ads differing only in URLs, report flags
     * or native objects compare equal. A null adid or title equals only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvData advData = (AdvData) o;

        if (mid != advData.mid) return false;
        if (sid != advData .sid) return false;
        if (pid != advData .pid) return false;
        if (adid != null ? !adid.equals(advData.adid) : advData.adid != null) return false;
        return title != null ? title.equals(advData.title) : advData.title == null;

    }

    /**
     * Uses the same five fields as equals. Change both together so hashed collections stay
     * consistent.
     */
    @Override
    public int hashCode() {
        int result = mid;
        result = 31 * result + sid;
        result = 31 * result + pid;
        result = 31 * result + (adid != null ? adid.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
