/*
 * Array adapter for the rows of a selection dialog. Each row shows a label, a check mark on the
 * selected position and, when the parallel ids array has an entry for it, an icon loaded from the
 * loyalty server's image URL. The icon request size and background colour are worked out once by
 * InitIconArea, on the first row that loads an icon, and reused for every later row. A row view's
 * tag holds the position it was last built for, so a view reused for the same position keeps its
 * image and only has its check mark updated.
 */
package com.evdadex.shopper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.common.tools.tools;

import java.util.List;

public class ItemsListDialogAdapter extends ArrayAdapter<CharSequence>
{


    /**
     * Matched to the labels by position. A null array, a missing index, or a null or empty entry
     * means that row has no icon.
     */
    private CharSequence[] ids = null;
    /**
     * Zero until InitIconArea runs, which also marks the icon area as not yet measured.
     */
    private int iconSizeW = 0;
    private int iconSizeH = 0;
    /**
     * Background colour sent with the image request; 0 when none could be found.
     */
    private int iconColor = 0;
    /**
     * -1 means no row is checked.
     */
    private int selected = -1;


    public ItemsListDialogAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    public ItemsListDialogAdapter(Context context, int resource, int textViewResourceId)
    {
        super(context, resource, textViewResourceId);
    }

    public ItemsListDialogAdapter(Context context, int resource, int textViewResourceId, List<CharSequence> objects, CharSequence[] ids)
    {
        super(context, resource, textViewResourceId, objects);
        this.ids = ids;
    }

    public ItemsListDialogAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects, CharSequence[] ids)
    {
        super(context, resource, textViewResourceId, objects);
        this.ids = ids;
    }

    public ItemsListDialogAdapter(Context context, int resource, List<CharSequence> objects, CharSequence[] ids)
    {
        super(context, resource, objects);
        this.ids = ids;
    }

    public ItemsListDialogAdapter(Context context, int resource, CharSequence[] objects, CharSequence[] ids)
    {
        super(context, resource, objects);
        this.ids = ids;
    }

    public static ItemsListDialogAdapter createFromResource(Context context, int textArrayResourceId, int resourceId)
    {
        String[] strings = context.getResources().getStringArray(textArrayResourceId);
        // Built without ids, so rows created from a string array never show an icon.
        return new ItemsListDialogAdapter(context, resourceId, strings, null);
    }






    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled view carries the position it was built for, while a fresh view uses -1, so a
        // fresh view is always built.
        final int tag = (convertView != null) ? ((Integer) convertView.getTag()) : -1;
        if (tag != position)
        {
            convertView = super.getView(position, convertView, parent);

            //
            ImageView iv = (ImageView) convertView.findViewById(R.id.DialogItemImage);
            final ImageView ivFinal = iv;

            //*** SET IMAGE
            try
            {
                // Throwing jumps to the catch, which clears any earlier image and hides the image
                // view.
                if ((ids == null) || (ids.length <= position) || (ids[position] == null) || (ids[position].length() <= 0)) throw new Exception();

                // Measured on the first row with an icon and reused afterwards.
                if (iconSizeW == 0) InitIconArea(iv, parent);
                String iconPath = LoyaltyServer.GetItemImageURL((String) ids[position], iconSizeW, iconSizeH, iconColor);
                // The image arrives through a callback; the view is shown only when a bitmap came
                // back and is hidden otherwise.
                BitmapLoader.loadBitmap(convertView.getContext(), iconPath, iv, new BitmapLoader.DownloadCompleteListener()
                {
                    @Override public void done(Bitmap downloadedImage)
                    {
                        try
                        {
                            ivFinal.setImageBitmap(downloadedImage);
                            ivFinal.setVisibility((downloadedImage != null) ? View.VISIBLE : View.GONE);
                        }
                        catch (Exception e)
                        {
                            ivFinal.setVisibility(View.GONE);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                BitmapLoader.clearBitmap(convertView.getContext(), iv);
                iv.setVisibility(ImageView.GONE);
            }
        }

        //*** store the selected item's position
        convertView.setTag(position);

        //
        CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.DialogItemText);
        ctv.setChecked(selected == position);


        return convertView;
    }




    public void setSelected(int pos)
    {
        selected = pos;

        // Redraws the visible rows so the check mark moves to the new position.
        notifyDataSetChanged();
    }



    public int getSelected()
    {
        return selected;
    }




    // icon size from the image view, background color from the nearest view with a background
    private void InitIconArea(ImageView imgView, View view)
    {
        // Icons are requested at two thirds of the image view's maximum size: a maximum of 96 by
        // 72 gives 64 by 48.
        iconSizeW = imgView.getMaxWidth() * 2 / 3;
        iconSizeH = imgView.getMaxHeight() * 2 / 3;

        try
        {
            // The loop body runs once. It ends either with a break once a colour is found or with
            // an exception that sets the colour to 0.
            while (true)
            {
                // Walks up the parents, starting from the list's parent view, to the nearest view
                // that has a background.
                while ((view != null) && (view.getBackground() == null))
                {
                    ViewParent parent = view.getParent();
                    if (parent instanceof View)
                    {
                        view = (View) parent;
                    }
                    else
                    {
                        view = null;
                    }
                }

                if (view == null) throw new Exception();

                // BACKGROUND DRAWABLE
                Drawable drawable = view.getBackground().getCurrent();

                // INSETS - API 19 =Build.VERSION_CODES.KITKAT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // On API 19 and above, inset wrappers are unwrapped to reach the drawable they
                    // hold.
                    while ((drawable != null) && (drawable instanceof InsetDrawable))
                    {
                        drawable = ((InsetDrawable) drawable).getDrawable();
                    }
                }

                // SOLID COLOR
                if (drawable instanceof ColorDrawable)
                {
                    iconColor = ((ColorDrawable) drawable).getColor();
                    break;
                }

                Bitmap bitmap = null;
                if (drawable != null) bitmap = tools.drawableToBitmap(drawable);
                // Any other drawable is rendered to a bitmap, which is then scaled without
                // filtering to a single pixel whose colour is used.
                if (bitmap == null) throw new Exception();

                // AVG COLOR
                iconColor = Bitmap.createScaledBitmap(bitmap, 1, 1, false).getPixel(0, 0);

                break;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as finding no view with a background, leaves the colour at 0.
            iconColor = 0;
        }
    }




}
