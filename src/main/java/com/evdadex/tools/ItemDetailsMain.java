/*
 * Shows one item's fields as tiles, a grid table or a label/value panel, and may load a zoomable
 * picture. The layout is chosen from marks on the header strings and the shape of the data.
 * DisplayItem clears the old content, makes a fresh ShareData and calls one renderer. It then
 * starts the image download, whose callback shows the picture and adds it to the share. Each
 * renderer appends text to plainData, which a tap on the table speaks. Header marks: "~" selects
 * tiles and custom controls, ">", "<" and "^" set grid alignment, and "!" highlights.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evdadex.common.OnPinchListener;
import com.evdadex.common.ShareData;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.common.tools.tools;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Draws into the table and flow containers of its layout; plainData collects the text that onClick
 * speaks.
 */
public class ItemDetailsMain extends ItemDetailsFrame implements View.OnClickListener {
  public ItemDetailsMain ()
  {
    // The table, flow and image views looked up below must exist in this layout resource.
    layoutId = R.layout.activity_item_details_main;
  }

  @Override
  public void onViewCreated (View view, Bundle savedInstanceState)
  {
    super.onViewCreated (view, savedInstanceState);
    mainTable = (TableLayout)view.findViewById(R.id.table);
    // A tap anywhere on the table reaches onClick, which reads out plainData.
    mainTable.setOnClickListener (this);
    // ShowImageHelp reads this flag to choose between showing and cancelling the help toast.
    pageVisible = true;                      //set page visibility flag
  }

  @Override
  public void onFragmentVisible (boolean Visible)
  {
    super.onFragmentVisible (Visible);
  }

  /**
   * Also serves as the view that BitmapLoader ties the item's bitmap to, both when clearing and
   * when loading.
   */
  private TableLayout mainTable = null;

  @Override
  public void DisplayItem(final String ItemId, final Serializable[] data, final Serializable[] header, final String imageURL, final String Type)
  {
    // With no view or no activity the call does nothing, and the previous item stays on screen.
    View view = getView ();
    if (view == null)
      return;
    FragmentActivity activity = getActivity ();
    if (activity == null)
      return;

    // A new ShareData per item keeps content from earlier items out of the share.
    shareData = new ShareData ();

    final TableLayout table = (TableLayout)view.findViewById(R.id.table);
    final ViewGroup flow = (ViewGroup)view.findViewById(R.id.flow);

    BitmapLoader.clearBitmap (activity, mainTable);

    table.removeAllViews();
    flow.removeAllViews();

    // Reset because every renderer appends to plainData with +=.
    plainData = "";

    // One header starting with "~" is enough to switch the whole item to tiles.
    boolean useFlow = false;
    if (header != null) {
      for (int n = 0; n < header.length; n++) {
        Object h = header[n];
        if (h != null && h.toString().startsWith("~"))
          useFlow = true;
      }
    }

    // Tiles win first; otherwise the grid is used when the first value is itself an array of row
    // cells; anything else becomes a panel.
    if (useFlow)
      DisplayTilesView (flow, data, header, Type, shareData);
    else  if (data.length > 0 && data[0] instanceof Serializable[])
      DisplayGridView (table, data, header, Type, shareData);
    else
      DisplayPanelView (table, data, header, Type, shareData);

    shareData.setContentView (table);

    // An empty or null URL skips the image; errors while starting the load are swallowed so the
    // fields stay shown.
    if (imageURL != null && imageURL.length () > 0) {
      try {
        BitmapLoader.DownloadCompleteListener onDownloadComplete = new BitmapLoader.DownloadCompleteListener() {
          @Override
          public void done (Bitmap bm)
          {
            // A null bitmap hides the image area, and only a real bitmap is added to the share.
            DisplayItemImage (bm);
            if (bm != null)
              shareData.addImage (bm);
          }
        };
        BitmapLoader.loadBitmap (activity, imageURL, mainTable, 0, onDownloadComplete);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Builds one row per value, using the header at the same index as its label; values and headers
   * are paired by position.
   */
  protected void DisplayPanelView (final TableLayout table, final Serializable[] values, final Serializable[] headers, final String Type, final ShareData shareData)
  {
    Activity activity = getActivity ();
    if (activity == null)
      return;

    StringBuilder vData = new StringBuilder ();
    StringBuilder vNotes = new StringBuilder ();

    // An empty array is drawn again as one placeholder with header "!". That header is non-null,
    // so the row is labelled; after "!" is stripped the label is empty, and only the value cell is
    // highlighted.
    if (values != null && values.length == 0) {
      DisplayPanelView (table, new String[]{"No data to display"}, new String[]{"!"}, Type, shareData);
      return;
    }

    // When the lengths differ nothing is drawn, because labels are read by index.
    if (values != null && values.length != headers.length)
      return;

    String[] vLabel = new String[headers.length];
    for (int n = 0; n < headers.length; n++) {
      if (headers[n] != null) {
        String s = headers[n].toString();
        // Only alignment marks are stripped, so ">^Price" becomes "Price" while "!" stays for the
        // highlight step.
        while (s.startsWith (">") || s.startsWith ("<") || s.startsWith ("^"))
          s = s.substring (1);
        vLabel[n] = s;
      }
    }

    int fillRows = 0;

    if (values != null) {
      for (int n = 0; n < values.length; n++) {
        Object value = values[n];
        Object label = vLabel[n];
        String svalue = GetText (value);
        boolean combine = false;
        // A null or empty value gives no row, so index 0 may never set a title.
        if ("".equals (svalue))
          continue;

        TableRow row = (TableRow)activity.getLayoutInflater ().inflate (R.layout.item_info_row, null);
        row.setId (n);
        TextView vLabelView = (TextView) row.findViewById (R.id.label);
        TextView vValue = (TextView) row.findViewById (R.id.value);

        // without a header the value spans the whole row and is shown in the label cell
        if (label == null && value != null) {
          TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) vLabelView.getLayoutParams ();
          // A row with no header widens its label cell by one column and shows the value there.
          // The value is then cleared, so the value cell stays empty.
          layoutParams.span += 1;
          vLabelView.setLayoutParams (layoutParams);
          fillRows += 1;
          combine = true;
          label = value;
          value = null;
        }

        svalue = GetText (label);
        // A leading "!" is removed and colours the label cell for spanning rows, or the value cell
        // otherwise.
        boolean highlight = svalue.startsWith ("!");
        if (highlight) {
          svalue = svalue.substring (1);
          if (combine)
            vLabelView.setTextColor (getResources().getColor(R.color.text_info_highlight));
          else
            vValue.setTextColor (getResources().getColor(R.color.text_info_highlight));
        }
        // Only labelled rows get a colon, so "Price" and "5" show as "Price:" and "5".
        if (!combine && svalue.length() > 0)
          svalue = svalue + ":";
        svalue = GetText (svalue);
        vLabelView.setText (svalue);
        svalue = GetText (value);
        vValue.setText (svalue);

        // Until a header-less row appears, or for FORM, rows go to vData. After one appears, only
        // rows whose value cell has text go to vNotes, which leaves the spanning rows out unless
        // the type is FORM.
        if (fillRows == 0 || Type.equals ("FORM")) {
          vData.append (vLabelView.getText ().toString () + " " + vValue.getText ().toString () + "\n");
        } else if (vValue.getText ().toString ().length() > 0){
          vNotes.append (vLabelView.getText ().toString () + " " + vValue.getText ().toString () + "\n");
        }
        // The value of the first field becomes the share title, except for FORM.
        if (n == 0 && !Type.equals ("FORM"))
          shareData.setTitle (vValue.getText ().toString ());
        if (row.getChildCount () > 0)
          table.addView (row);
      }
    }

    // The share gets the app title and a blank line, then vData; vNotes reaches only plainData.
    String docTitle = tools.getAppTitle (activity);
    if (docTitle.length() > 0)
      docTitle = docTitle + "\n\n";
    docTitle = docTitle + vData.toString ().trim();
    shareData.addContent (docTitle);

    plainData += (vData.toString () + "\n" + vNotes.toString ()).trim ();
  }


  /**
   * Fills one tile, giving its first row a separate layout; it is called for each tile by
   * DisplayTilesView.
   */
  private void DisplayListView (final ViewGroup flow, final Serializable[] values, final Serializable[] headers, final String Type, final ShareData shareData)
  {
    Activity activity = getActivity ();
    if (activity == null)
      return;

    StringBuilder vData = new StringBuilder ();
    StringBuilder vNotes = new StringBuilder ();

    if (values != null && values.length != headers.length)
      return;

    int fillRows = 0;

    if (values != null) {
      for (int n = 0; n < values.length; n++) {
        ViewGroup row;
        if (n == 0)
          row = (ViewGroup) activity.getLayoutInflater ().inflate (R.layout.item_tile_firstrow, null);
        else
          row = (ViewGroup) activity.getLayoutInflater ().inflate (R.layout.item_tile_row, null);
        row.setId (n);
        Object value = values[n];
        Object header = headers[n];
        // A "~" header makes the value a control spec; the row is emptied and holds only the
        // created control, or stays empty if creation fails.
        if (header != null && header.toString().startsWith("~")) {
          row.removeAllViews ();
          View v = CreateCustomView (activity, GetText (value));
          if (v != null) {
            row.addView (v);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams ();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Counts custom controls; when a tile has none, the tile is set below to full width
            // and content height.
            fillRows += 1;
          }
        } else if (value == null || value.equals ("")) {
          row.removeAllViews ();
        } else {
          TextView vlabel = (TextView) row.findViewById (R.id.value);
          String label = GetText (header);
          boolean highlight = label.startsWith ("!");
          if (highlight) {
            label = label.substring (1);
            vlabel.setTextColor (getResources().getColor(R.color.text_info_highlight));
          }
          // Header "Price" with value 5 gives the line "Price: 5".
          if (label.length () > 0)
            label += ": ";
          vlabel.setText (label + GetText (value));
          vData.append (vlabel.getText ().toString () + "\n");
          // For tiles the title is the first row's full line, including its label.
          if (n == 0 && !Type.equals ("FORM"))
            shareData.setTitle (vlabel.getText ().toString ());
        }
        if (row.getChildCount () > 0)
          flow.addView (row);
      }
    }

    if (fillRows == 0)
      flow.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    String docTitle = tools.getAppTitle (activity);
    if (docTitle.length() > 0)
      docTitle = docTitle + "\n\n";
    docTitle = docTitle + vData.toString ().trim();
    shareData.addContent (docTitle);

    plainData += (vData.toString () + "\n" + vNotes.toString ()).trim ();
  }


  /**
   * Parses "CTR$kind$arg|arg..." into a view. Any text without the "CTR$" prefix, and any error,
   * gives null.
   */
  private View CreateCustomView (Context context, String text)
  {
    try {
      if (!text.startsWith ("CTR$"))
        return null;
      View view = null;
      text = text.substring (4);
      Class ctrClass = null;
      int ctrType = 0;
      // "CTR$GAUGE$3|10" shows progress 3 of maximum 10, with bottom text "of 10".
      if (text.startsWith ("GAUGE$")) {
        ctrType = 1;
      } else if (text.startsWith ("TAG$")) {
        // args[0] is the main text and args[1] the bottom text.
        ctrType = 2;
      } else {
        try {
          // Any other kind maps to class com.evdadex.wallet.<kind>_CTR, lowercased. That class needs
          // a (Context, String[]) constructor. Text with no '$' throws here, leaving ctrType 0.
          String ctrName = text.substring (0, text.indexOf ('$')).toLowerCase ();
          ctrClass = Class.forName ("com.evdadex.wallet." + ctrName + "_CTR");
          ctrType = 99;
        } catch (Exception ignored) {
        }
      }

      if (ctrType != 0) {
        // Drops the kind and its '$', so "GAUGE$3|10" leaves "3|10", which splits into ["3","10"].
        text = text.substring (text.indexOf ('$') + 1);
        String[] args = text.split ("\\|");
        switch (ctrType) {
          case 1:
            ArcProgress gauge = new ArcProgress (context);
            gauge.setMax (Integer.parseInt (args[1]));
            gauge.setProgress (Integer.parseInt (args[0]));
            gauge.setBottomText ("of " + args[1]);
            view = gauge;
            break;
          case 2:
            TextTag tag = new TextTag (context);
            tag.setMainText (args[0]);
            tag.setBottomText (args[1]);
            view = tag;
            break;
          case 99:
            Constructor<?> ctr = ctrClass.getConstructor (new Class[]{Context.class, String[].class});
            // Built with the fragment's own context, not the context argument.
            view = (View) ctr.newInstance (getContext (), args);
            break;
        }
      }
      return view;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Draws a header row from the labels, then one row per element of values, each element being a
   * Serializable[] of cells.
   */
  private void DisplayGridView (final TableLayout table, final Serializable[] values, final Serializable[] headers, final String Type, final ShareData shareData)
  {
    Activity activity = getActivity ();
    if (activity == null)
      return;

    StringBuilder docContent = new StringBuilder ();

    String[] vLabel = new String[headers.length];
    HashMap<Integer, Integer> vGravity = new HashMap<> ();
    for (int n = 0; n < headers.length; n++) {
      if (headers[n] != null) {
        String s = headers[n].toString ();
        boolean moreMarks = true;
        int align = Gravity.LEFT;
        // Leading marks set alignment and the last one wins, so "^>Total" is right-aligned
        // "Total". The length check keeps at least one character, so a lone ">" stays as ">" and
        // is left-aligned.
        while (s.length () > 1 && moreMarks) {
          char c = s.charAt (0);
          switch (c) {
            case '>':
              s = s.substring (1);
              align = Gravity.RIGHT;
              break;
            case '<':
              s = s.substring (1);
              align = Gravity.LEFT;
              break;
            case '^':
              s = s.substring (1);
              align = Gravity.CENTER;
              break;
            default:
              moreMarks = false;
              break;
          }
        }
        vLabel[n] = s;
        // Alignment is stored by column; a null header has no entry and its column falls back to
        // left.
        vGravity.put (n, align);
      }
    }

    TableRow row;
    TextView t;
    int rowLayout = R.layout.item_grid_row_header;
    int cellLayout = R.layout.item_grid_row_cell_header;
    int altColor = -1;

    // r starts as the labels, so pass k = -1 draws the header with header layouts; k = 0 switches
    // to the body layouts.
    Object r[] = vLabel;
    for (int k = -1; k < (values == null ? 0 : values.length); k++) {
      if (k >= 0) {
        r = (Serializable[]) values[k];
        if (k == 0) {
          rowLayout = R.layout.item_grid_row;
          cellLayout = R.layout.item_grid_row_cell;
        }
      }
      int i;
      row = (TableRow) activity.getLayoutInflater ().inflate (rowLayout, null);
      row.setId (k);
      String rowText = "";
      for (i = 0; i < r.length; i++) {
        t = (TextView) activity.getLayoutInflater ().inflate (cellLayout, null);
        t.setText (GetText (r[i]));
        t.setGravity (vGravity.containsKey (i) ? vGravity.get (i) : Gravity.LEFT);

        // Body rows 1, 3, 5 and so on get text at 80% of each colour channel, worked out once from
        // the first such cell. A grey of 200 becomes 160.
        if (k > 0 && k % 2 == 1) {
          if (altColor == -1) {
            int v = t.getCurrentTextColor ();
            int red = Color.red (v) * 8 / 10;
            int green = Color.green (v) * 8 / 10;
            int blue = Color.blue (v) * 8 / 10;
            altColor = Color.rgb (red, green, blue);
          }
          t.setTextColor (altColor);
        }

        row.addView (t);
        // Only data rows add spoken text. Left-aligned headers of 10 or more characters are left
        // out, and shorter ones are prefixed as "Label: value".
        if (k >= 0) {
          try {
            if (GetText (vLabel[i]).length () >= 10 && vGravity.get (i) == Gravity.LEFT)
              rowText = rowText + t.getText () + "\n";
            else
              rowText = rowText + GetText (vLabel[i]) + ": " + t.getText () + "\n";
          } catch (Exception ignored) {
          }
        }
      }
      table.addView (row);
      docContent.append (rowText.trim () + "\n\n");
    }
    // Grid text goes only to plainData; nothing is added to shareData here.
    plainData += docContent.toString ();
  }

  /**
   * Each element of values is one tile's array, drawn by DisplayListView against the shared
   * headers and followed by a blank-line break.
   */
  private void DisplayTilesView (final ViewGroup flow, final Serializable[] values, final Serializable[] headers, final String Type, final ShareData shareData)
  {
    Activity activity = getActivity ();
    if (activity == null)
      return;

    for (int i = 0; i < (values == null ? 0 : values.length); i++) {
      ViewGroup row = (ViewGroup) activity.getLayoutInflater ().inflate (R.layout.item_tile, null);
      row.setId (i);
      Serializable[] r = (Serializable[]) values[i];
      DisplayListView (row, r, headers, Type, shareData);
      flow.addView (row);
      shareData.addContent ("\n\n");
      plainData += "\n\n";
    }
  }


  /**
   * Maps null to an empty string, which callers use to skip or blank cells.
   */
  protected String GetText (Object o)
  {
    if (o == null)
      return "";
    else
      return o.toString ();
  }

  /**
   * Errors are swallowed, so a failed image never disturbs the fields.
   */
  private void DisplayItemImage (final Bitmap bm)
  {
    try {
      View view = getView ();
      if (view == null)
        return;
      if (bm == null) {
        view.findViewById (R.id.image_cont).setVisibility (View.GONE);
        // Clearing the toast makes a later ShowImageHelp build it again.
        helpToast = null;
        return;
      }

      ImageView iv = (ImageView)view.findViewById (R.id.image);
      iv.setImageBitmap (bm);
      iv.setOnTouchListener (new OnPinchListener (view.getContext ()));
      ShowImageHelp (true);
      view.findViewById (R.id.image_cont).setVisibility (View.VISIBLE);
      // Posted so the matrix is adjusted after the newly visible container has been laid out.
      view.findViewById (R.id.image_cont).post(new Runnable() {
        @Override
        public void run ()
        {
          OnPinchListener.AdjustMatrix (iv);
        }
      });
    } catch (Exception ignored) {
    }
  }



  /**
   * The toast is built lazily, and only on a request to show. Once it exists, pageVisible alone
   * decides whether it is shown or cancelled, whatever show is.
   */
  @Override
  protected void ShowImageHelp (boolean show)
  {
    try {
      if (helpToast == null) {
        if (!show)
          return;
        Activity activity = getActivity ();
        if (activity == null)
          return;
        View view = activity.getLayoutInflater ().inflate (R.layout.activity_item_details_main_help, null);
        // The help layout's toolbar area is hidden when the activity's toolbar is not visible.
        if (activity.findViewById(R.id.Toolbar).getVisibility () != View.VISIBLE)
            view.findViewById (R.id.Toolbar).setVisibility (View.GONE);
        helpToast = new Toast (activity);
        helpToast.setGravity (Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        helpToast.setDuration (Toast.LENGTH_SHORT);
        helpToast.setView (view);
      }
      if (pageVisible)
        helpToast.show ();
      else
        helpToast.cancel ();
    } catch (Exception ignored) {
    }
  }


  /**
   * Doubles each line break before speaking, so "a\nb" becomes "a\n\nb".
   */
  @Override
  public void onClick (View v)
  {
    if (plainData != null)
      speak (plainData.replace ("\n", "\n\n"));
  }
}
