/*
 * A menu tile that holds an item id, a name, an image and an order count. Tapping the image or the
 * count raises the count by one, and tapping the delete view resets it to zero. After each change,
 * redraw updates the visibility and the highlight. setData fills the name and description from a
 * bar-separated string, and the count is kept through view state save and restore.
 */
package com.evdadex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class OrderItem extends FrameLayout {
    private String ID;
    /**
     * Units of this item ordered; only the constructor's click listeners and state restore change
     * it.
     */
    private Integer counter = 0;
    /**
     * Stays empty until setData runs; submit puts it in the mail as the item name.
     */
    private String  name    = "";
    private ImageView imageView;
    private TextView counterView;
    private TextView delView;
    private TextView nameView;
    private TextView descView;
    private View     container;

	public OrderItem(Context context) { this(context, null); }

	public OrderItem(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public OrderItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Inflates order_item into this layout, so the child lookups below must come after it.
        View.inflate(context, R.layout.order_item, this);
        imageView   = (ImageView) findViewById(R.id.order_photo);
        counterView = (TextView)  findViewById(R.id.order_qty);
        delView     = (TextView)  findViewById(R.id.order_del);
        nameView    = (TextView)  findViewById(R.id.order_name);
        descView    = (TextView)  findViewById(R.id.order_desc);
        container   = findViewById(R.id.order_item);

        delView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				counter = 0;
				redraw();
			}
        });

        View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				counter++;
				redraw();
			}
        };
        imageView.setOnClickListener(l);
        counterView.setOnClickListener(l);
        
        // Applies the zero-count look before any tap.
        redraw();
	}
	
	public void setID(String ID) { this.ID = ID; } 

	public void setData(String def) { 
        // E.g. "Latte|Hot milk" sets the name "Latte" and the description "Hot milk"; further
        // parts are ignored, and an empty string gives an empty name.
        String[] item = def.split("\\|");
        if (item.length > 0) nameView.setText(name = item[0]);
        if (item.length > 1)  descView.setText(item[1]);
 	}
	
	public void setImageDrawable(Drawable drawable)  { imageView.setImageDrawable(drawable); }
	public void setImageBitmap(Bitmap bm)            { imageView.setImageBitmap(bm); }
	public void setImageResource(Integer resource)   { imageView.setImageResource(resource); }

	public String  getID()      { return this.ID; } 
	public Integer getCounter() { return this.counter; } 
	public String  getName()    { return this.name; } 
	public Drawable getDrawable() { return imageView.getDrawable(); }
	
	/**
	 * Updates the counter display and the highlight
	 */
	private void redraw() {
		counterView.setText(counter.toString());
		// A count of 0 hides the count and delete views and clears the highlight; 1 shows delete
		// and a red highlight without the number; 2 and more also show the number.
		if (counter == 0) { 
			this.counterView.setVisibility(View.GONE);
			this.delView.setVisibility(View.GONE);
			container.setBackgroundColor(Color.TRANSPARENT);
		} else if (counter == 1) {
			this.counterView.setVisibility(View.GONE);
			this.delView.setVisibility(View.VISIBLE);
			container.setBackgroundColor(Color.RED);
		} else  {
			this.counterView.setVisibility(View.VISIBLE);
			this.delView.setVisibility(View.VISIBLE);
			container.setBackgroundColor(Color.RED);
		}
	}
	
	private static final String INSTANCE_STATE = "saved_instance";
    private static final String INSTANCE_COUNTER = "counter";

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(INSTANCE_STATE, superState);
        state.putInt(INSTANCE_COUNTER, getCounter());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState) {
        // Check whether the state was saved by this view
        if (savedState instanceof Bundle) {
            Bundle bundle = (Bundle) savedState;
            // Restore value of members from saved state
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
            // A missing counter key reads as 0.
            counter = bundle.getInt(INSTANCE_COUNTER);
            redraw();
        } else {
            super.onRestoreInstanceState(savedState);
        }
    }
}
