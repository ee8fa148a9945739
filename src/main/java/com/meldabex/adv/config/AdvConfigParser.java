/*
 * Builds a map from mid number to AdvType by streaming the packaged XML file adv_config.xml. Each
 * AdvType element becomes one AdvType object, filled from the element's attributes when its start
 * tag is read and stored in the map when its end tag is read. Any error is swallowed, so the
 * caller gets whatever entries were finished before the failure, possibly none.
 */
package com.meldabex.adv.config;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.meldabex.adv.help.AdvType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdvConfigParser {

    /**
     * Keys are the boxed getMid() values. Because the object is only stored at its closing tag, an
     * element that never closes is dropped.
     */
    public static Map parseConfig(Context context) {
        Map map = new HashMap();
        XmlResourceParser parser = null;
        try {
            // openXmlResourceParser reads the compiled XML from the APK. If the file is absent,
            // the exception lands in the empty catch and the empty map is returned.
            parser = context.getAssets().openXmlResourceParser("res/xml/adv_config.xml");
            int eventType = parser.getEventType();
            AdvType adv = null;

            // 0 = START_DOCUMENT, 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
            while (eventType != 1) {
                switch (eventType) {
                    case 0:
                        // START_DOCUMENT replaces the map, so only elements from this document are
                        // returned.
                        map = new HashMap();
                        break;
                    case 2:
                        if (TextUtils.equals("AdvType", parser.getName())) {
                            adv = new AdvType(0);
                            readAdvAttributes(adv, parser);
                        }
                        break;
                    case 3:
                        if (TextUtils.equals("AdvType", parser.getName())) {
                            // A later element with the same mid overwrites an earlier one in the
                            // HashMap, so the last definition wins.
                            map.put(adv.getMid(), adv);
                            adv = null;
                        }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        return map;
    }

    /**
     * Each attribute name is checked against every known key. Unknown attributes are ignored, and
     * a missing attribute leaves that field as AdvType(0) set it.
     */
    private static AdvType readAdvAttributes(AdvType adv, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int size = parser.getAttributeCount();

        for (int i = 0; i < size; i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if (TextUtils.equals("mid", attributeName)) {
                // mid is only set for a non-empty all-digit value such as "12". A digit string
                // beyond int range throws NumberFormatException out to parseConfig, which then
                // stops parsing.
                if (!TextUtils.isEmpty(attributeValue) && TextUtils.isDigitsOnly(attributeValue)) {
                    adv.setMid(Integer.valueOf(attributeValue));
                }
            }

            if (TextUtils.equals("adv_support", parser.getAttributeName(i))) {
                adv.setSupport(attributeValue);
            }

            if (TextUtils.equals("adv_flag", parser.getAttributeName(i))) {
                adv.setFlag(attributeValue);
            }

            if (TextUtils.equals("max_show", parser.getAttributeName(i))) {
                // A present but invalid value falls back to a default. For example, max_show="abc"
                // gives 40 and max_show="25" gives 25; max_click uses the same default of 40 and
                // max_request uses 100.
                if (TextUtils.isEmpty(attributeValue) || !TextUtils.isDigitsOnly(attributeValue)) {
                    adv.setMaxShow(Integer.valueOf(40));
                } else {
                    adv.setMaxShow(Integer.valueOf(attributeValue));
                }
            }

            if (TextUtils.equals("max_click", parser.getAttributeName(i))) {
                if (TextUtils.isEmpty(attributeValue) || !TextUtils.isDigitsOnly(attributeValue)) {
                    adv.setMaxClick(Integer.valueOf(40));
                } else {
                    adv.setMaxClick(Integer.valueOf(attributeValue));
                }
            }

            if (TextUtils.equals("max_request", parser.getAttributeName(i))) {
                if (TextUtils.isEmpty(attributeValue) || !TextUtils.isDigitsOnly(attributeValue)) {
                    adv.setMaxRequest(Integer.valueOf(100));
                } else {
                    adv.setMaxRequest(Integer.valueOf(attributeValue));
                }
            }
        }

        return adv;
    }
}
