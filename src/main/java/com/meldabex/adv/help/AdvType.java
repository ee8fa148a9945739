package com.meldabex.adv.help;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Per-mid settings: comma-separated flag and support lists, plus show, click and request caps that
 * default to 20, 10 and 100.
 */
public class AdvType implements  Serializable {

    public static  final boolean DEBUG = AdvEnv.DEBUG;

    private int mid;
    private String flag;
    private String support;
    private int maxShow=20;
    private int maxClick=10;
    private int maxRequest=100;

    public AdvType(int mid) {
        this.mid=mid;
    }

    public boolean isAdvPreLoad(){
        return isFlagMatch(AdvEnv.FLAG_ADV_PRE_LOAD);
    }

    public boolean isRequestFbAfterShow(){
        return isFlagMatch(AdvEnv.FLAG_REQUEST_FB_AFTER_SHOW);
    }

    public boolean isTimerEventBus() {
        return isFlagMatch(AdvEnv.FLAG_TIMER_EVENT_BUS);
    }

    /**
     * Whole-token match. With flag "1,3", 3 matches but 13 does not. Tokens are not trimmed, so
     * "1, 3" does not match 3. A null flag throws inside the try and returns false.
     */
    public boolean isFlagMatch(int fg) {
        try
        {
            String[] sources = flag.split(",");
            for(String source:sources) {
                if(TextUtils.equals(source, String.valueOf(fg))) {
                    return true;
                }
            }
        }catch (Exception e) {}
        return false;
    }

    /**
     * Type 0 is always supported, and support "0" accepts every type. A null support with a
     * non-zero type returns false.
     */
    public boolean isAdvSupport(int type) {
        try
        {
            if(type==0){
                return true;
            }else if(TextUtils.equals("0",support)){
                return true;
            }
            String[] supportTypes = support.split(",");
            for(String supportType:supportTypes) {
                if(TextUtils.equals(supportType, String.valueOf(type))){
                    return true;
                }
            }
        }catch (Exception e) {}
        return false;
    }

    public int getMid() {
        return this.mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getFlag() {
        return this.flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSupport() {
        return this.support;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public int getMaxRequest() {
        return maxRequest;
    }

    public void setMaxRequest(int maxRequest) {
        this.maxRequest = maxRequest;
    }

    public int getMaxShow() {
        return maxShow;
    }

    public void setMaxShow(int maxShow) {
        this.maxShow = maxShow;
    }

    public int getMaxClick() {
        return maxClick;
    }

    public void setMaxClick(int maxClick) {
        this.maxClick = maxClick;
    }


    @Override
    public String toString() {
        return super.toString();
    }
}
