/*
 * Fills a table with one row per value that has display text, pairing each value with its label.
 * The first row, the second row and all later rows each use their own row layout. A label
 * beginning with "!" highlights its row. A value without a label gets one cell that spans the
 * label and value columns. An empty value array is shown as a single message row.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdadex.common.ShareData;

import java.io.Serializable;

public class CouponDetailsMain extends ItemDetailsMain {

    @Override
    protected void DisplayPanelView(TableLayout layout, Serializable[] values, Serializable[] labels, String description, ShareData data) {
        Activity activity = getActivity();
        if ( activity == null )
            return;

        // The message row gets the label "!", so it is drawn as a highlighted value with an empty
        // label.
        if ( values != null && values.length == 0 )
        {
            String [] s = new String[1];
            s[0] = "No data to display";
            String [] l = new String[1];
            l[0] = "!";
            DisplayPanelView(layout, s, l, description, data);
            return;
        }

        // When the two arrays differ in length, nothing is drawn.
        if ( values != null && values.length != labels.length )
        {
            return;
        }

        String [] l = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            if(labels[i] == null) continue;
            String lab = labels[i].toString();
            // Leading '>', '<' and '^' characters are stripped, so ">^Price" becomes "Price"; null
            // labels stay null.
            while(lab.startsWith(">") || lab.startsWith("<") || lab.startsWith("^"))
                lab = lab.substring(1);
            l[i] = lab;
        }

        if ( values != null )
            for(int i = 0; i < values.length; i++) {

                Serializable label = l[i];
                Serializable value = values[i];

                // A value whose GetText is empty gets no row.
                if ("".equals(GetText(value))) continue;

                TableRow tableRow = null;

                LayoutInflater layoutInflater = activity.getLayoutInflater();
                tableRow = (TableRow)layoutInflater.inflate(i == 0 ? R.layout.coupon_info_row1 : (i == 1 ? R.layout.coupon_info_row2 : R.layout.coupon_info_row3), null);

                tableRow.setId(i);

                boolean combine = false;
                Serializable text = null;
                TextView tvLabel = (TextView)tableRow.findViewById(R.id.label);
                TextView tvValue = (TextView)tableRow.findViewById(R.id.value);

                // Without a label, the label cell is widened by one column and shows the value
                // itself.
                if ( label == null && value != null )
                {
                    TableRow.LayoutParams p = (TableRow.LayoutParams)tvLabel.getLayoutParams();
                    p.span += 1;

                    tvLabel.setLayoutParams(p);
                    combine = true;
                }
                else
                {
                    // With a label, the label text goes to the label cell and the value moves to
                    // text for the value cell.
                    text = value;
                    value = label;
                }

                String v = GetText(value);

                // A leading "!" is removed and colours the value cell, or in a row without a label
                // the spanning label cell.
                if ( v.startsWith("!") )
                {
                    v = v.substring(1);
                    if ( combine )
                        tvLabel.setTextColor(getResources().getColor(R.color.text_info_highlight));
                    else
                        tvValue.setTextColor(getResources().getColor(R.color.text_info_highlight));

                }

                // A colon follows a non-empty label, e.g. "Price:".
                if ( !combine && v.length() > 0 )
                    v = v + ":";

                // From the fourth row on, the label is put in front of the value in the value
                // cell, as "Label: value". Otherwise, and in a row without a label, the label cell
                // shows it.
                if ( i > 2 && !combine )
                    text = v + " " + text;
                else
                    tvLabel.setText(v);

                tvValue.setText(GetText(text));

                // A row is added only if its inflated layout has children.
                if ( tableRow.getChildCount() > 0 )
                    layout.addView(tableRow);
            }

    }

}
