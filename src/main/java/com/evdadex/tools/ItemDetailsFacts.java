/*
 * A speaking item details page titled "Item details". For the "UPC" type it loads the nomenclature
 * server's info page for the code. It chooses between two URL variants by the brightness of the
 * highlight text colour.
 */
package com.evdadex.tools;

import com.evdadex.common.api.NomenclatureServer;

import java.io.Serializable;

public class ItemDetailsFacts extends ItemDetailsWeb {

    public ItemDetailsFacts()
    {
        super();
        title = "Item details";
        doSpeak = true;
    }

    @Override
    public void DisplayItem(String code, Serializable[] values, Serializable[] labels, String url, String type)
    {
        String u;
        int c = getResources().getColor(R.color.text_info_highlight);
        // This averages the colour's low three bytes; e.g. 0xFFFF8000 gives (0 + 128 + 255) / 3 =
        // 127, which is not above 128, so the _D URL is used.
        int v = (((c) & 0xFF) + ((c >> 8) & 0xFF) + ((c >> 16) & 0xFF)) / 3;
        if ( v > 128 )
            u = NomenclatureServer.GetUPCInfoURL_L(code);
        else
            u = NomenclatureServer.GetUPCInfoURL_D(code);

        // Only the "UPC" type loads a page; any other type shows about:blank.
        if ( type.equals("UPC") )
            super.DisplayItem(code, values, labels, u, type);
        else
            super.DisplayItem(code, values, labels, "about:blank", type);
    }

}
