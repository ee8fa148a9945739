package com.qihoo.security.lib.appbox.data.d.b;

import java.util.ArrayList;
import java.util.List;

/**
 * One group (card) of a placement with its entries.
 */
public class AdGroup {
    public int id;
    public String title;
    public String iconUrl;
    public List entries = new ArrayList();
}
