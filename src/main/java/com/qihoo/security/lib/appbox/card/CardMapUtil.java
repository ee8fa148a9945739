/*
 * Keeps a per-type record of ad card ids that have already been shown, keyed by the sid of each
 * card's advData, so callers can skip repeats. addUnique either records an id or reports it as
 * already seen, and clearAll empties every list before dropping the keys.
 */
package com.qihoo.security.lib.appbox.card;

import com.qihoo.security.lib.appbox.ui.card.AdCardData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按类型分组记录已展示广告卡片id的工具类
 */
public final class CardMapUtil {
    //将cards和cards的列表 全部清空
    public static void clearAll(HashMap<Integer, List<String>> showAdsCardIds) {

        for(Map.Entry<Integer, List<String>> entry:showAdsCardIds.entrySet()){
            List<String> list = entry.getValue();
            list.clear();//值清空
        }
        showAdsCardIds.clear();//再将KEY清空（已经无值）

    }

    // 添加唯一元素。
    // 如果之前有相同返回true.否则false
    public static boolean addUnique(Map<Integer, List<String>> showAdsCardIds, AdCardData adCard) {
        boolean isRepeat = false;
        if (adCard != null) {
            // Reads adCard.advData.sid with no null check, so advData must be set; a null adCard
            // records nothing and returns false.
            int type = adCard.advData.sid;
            String id = adCard.id;
            List<String> cardIds;
            //有type就操作之
            if(showAdsCardIds.containsKey(type)){
                cardIds = showAdsCardIds.get(type);
                //有id就跳过
                if(cardIds.contains(id)){
                    isRepeat = true;
                    return isRepeat;
                }else{//没id就加上
                    cardIds.add(id);
                }
            }else{
                cardIds = new ArrayList<>();
                cardIds.add(id);
                showAdsCardIds.put(type, cardIds);

            }
        }
        return isRepeat;
    }
}
