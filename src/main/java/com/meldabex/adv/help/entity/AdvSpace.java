package com.meldabex.adv.help.entity;

import com.meldabex.adv.core.entity.RealTimeAd;
import com.meldabex.adv.core.model.PrSpaceConfig;
import com.meldabex.adv.core.model.StraightOffAd;
import com.meldabex.adv.help.nativead.AlNativeAd;
import com.meldabex.adv.help.nativead.FbNativeAd;
import com.meldabex.adv.help.nativead.FlurryNativeAd;
import com.meldabex.adv.help.nativead.GpNativeAd;
import com.meldabex.adv.help.nativead.VkNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad slot: id, style, on/off state and the ad sources attached to it.
 */
public class AdvSpace implements Cloneable {
	/**
	 * 广告位id
	 */
	private int pid;

	/**
	 * 类型： 11,只显示icon; 12,显示icon和大图,默认; 13,混合模式
	 */
	private int tp;

	/**
	 * 广告位开关，0：关闭，1：打开
	 */
	private int state;
	private String p1;
	private String p2;

	/**
	 * Raw list; the element type is not fixed by this class.
	 */
	private List advSource = new ArrayList();

	public String openUrl;

	//广告源sid
	private int sid = 0;
	public int backupSid = 0;


	// advStraightOff 直接下载广告
	// advRealTime 实时竞价广告
	// advPR pr配置
	// fNativeAd flurry sdk广告
	// fbNativeAd fb sdk广告
	public StraightOffAd advStraightOff;
	public RealTimeAd advRealTime;
	public PrSpaceConfig advPR;

	public FlurryNativeAd fNativeAd;
	public FbNativeAd fbNativeAd;
	public AlNativeAd alNativeAd;
	public GpNativeAd gpNativeAd;
	public VkNativeAd vkNativeAd;

	//展示次数
	private int show;


	private int drag = 0;

	/**
	 * 0-普通滑动
	 * 1-滑动立即出Adv
	 */
	public int getDrag() {
		return drag;
	}

	public void setDrag(int drag) {
		this.drag = drag;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getTp() {
		return tp;
	}

	public void setTp(int tp) {
		this.tp = tp;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getP1() {
		return p1;
	}

	public void setP1(String p1) {
		this.p1 = p1;
	}

	public String getP2() {
		return p2;
	}

	public void setP2(String p2) {
		this.p2 = p2;
	}

	public List getAdvSource() {
		return advSource;
	}

	public void setAdvSource(List advSource) {
		this.advSource = advSource;
	}

	public StraightOffAd getAdvStraightOff() {
		return advStraightOff;
	}

	public void setAdvStraightOff(StraightOffAd advStraightOff) {
		this.advStraightOff = advStraightOff;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	/**
	 * Builds a new object field by field instead of calling super.clone. openUrl, backupSid,
	 * advRealTime, advPR and the Flurry, AppLovin, Google and VK native ads are not copied and
	 * stay null or 0 on the copy.
	 */
	@Override
	public AdvSpace clone() {
		AdvSpace newAdvSpace = new AdvSpace();
		// The same list instance is shared, so adding to or removing from it on either object
		// affects both.
		newAdvSpace.advSource = this.advSource;
		newAdvSpace.advStraightOff = this.advStraightOff;
		newAdvSpace.fbNativeAd = this.fbNativeAd;
		newAdvSpace.p1 = this.p1;
		newAdvSpace.p2 = this.p2;
		newAdvSpace.pid = this.pid;
		newAdvSpace.show = this.show;
		newAdvSpace.state = this.state;
		newAdvSpace.tp = this.tp;
		newAdvSpace.sid = this.sid;
		newAdvSpace.drag = this.drag;
		return newAdvSpace;
	}

}
