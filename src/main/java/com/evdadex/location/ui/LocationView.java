/*
 * Draws beacons, the current location, an optional floor map, a progress marker and two lines of
 * text on a custom view. A new location first recomputes scale and offset from the beacon or map
 * bounds, and the location marker and the map matrix are then derived from those values. Longitude
 * becomes the screen X axis and latitude the Y axis, measured upward from the bottom edge.
 */
package com.evdadex.location.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;

public class LocationView extends View {
    /**
     * Size of one map pixel in location units, supplied with the map.
     */
    public double map_scale;
    public double map_offset_X;
    public double map_offset_Y;
    /**
     * Screen pixels per location unit, recomputed only in UpdateBeaconsDrawables.
     */
    private double scale;
    private double offset_X;
    private double offset_Y;
    private ShapeDrawable locationDrawable;
    private ShapeDrawable invalidLocationDrawable;
    private ArrayList<ShapeDrawable> beaconsDrawable = new ArrayList<>();
    private ShapeDrawable counterDrawable;
    private Matrix map_matrix;
    public Bitmap map = null;
    private int counter = 0;
    private String note = "";
    private String note2 = "";
    final private int MarkerRad = 30;
    Paint paint = null;

    public LocationView(Context context){
        super(context);
        locationDrawable = new ShapeDrawable(new OvalShape());
        invalidLocationDrawable = new ShapeDrawable(new OvalShape());
        counterDrawable = new ShapeDrawable(new OvalShape());
        // Bounds of -1 on every side give a zero-size shape, which hides a drawable until real
        // bounds are set.
        locationDrawable.setBounds(-1, -1, -1, -1);
        invalidLocationDrawable.setBounds(-1, -1, -1, -1);
        counterDrawable.setBounds(-1, -1,  -1, -1);
        //paint
        counterDrawable.getPaint().setColor(0xFF000000);
    }

    public void onNewLocation(GeoLocation position, ArrayList<GeoBeacon> beaconsLatLong){
        note2 = (position==null)?"NaN":position.type.toString()+" : "+position.name;
        // The beacons are updated first because this computes the scale and offset that the
        // location marker and the map matrix then use.
        UpdateBeaconsDrawables(beaconsLatLong);
        UpdateLocationDrawable(position);
        UpdateProgressDrawable();
        UpdateMapMatrix();
        invalidate();
    }

    public void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double scale){
        // The map matrix is rebuilt with the scale from the last location update; the view is
        // fitted to the new map only when the next location arrives.
        map_matrix=null;
        this.map_scale = scale;
        this.map_offset_X = map_offset_X;
        this.map_offset_Y = map_offset_Y;
        this.map = map;
        UpdateMapMatrix();
        invalidate();
    }

    public void onNewNote(String note){
        this.note = note;
        invalidate();
    }

    private void UpdateLocationDrawable(GeoLocation position){
        if(position != null){
            // NaN or values above 1 become 1.0; lower values are kept.
            double accuracy = (position.accuracy <= 1.0 && !Double.isNaN(position.accuracy))?(position.accuracy):1.0;
            int _X = (int)((position.longitude-offset_X)*scale);
            // Y is measured from the bottom of the view so that higher latitudes appear higher on
            // screen.
            int _Y = getHeight()-(int)((position.latitude-offset_Y)*scale);
            if ((position.type == GeoLocation.Type.calculated) || (position.type == GeoLocation.Type.exact)) {
                invalidLocationDrawable.setBounds(-1, -1,  -1, -1);
                    locationDrawable.setBounds(_X - MarkerRad, _Y - MarkerRad, _X + MarkerRad, _Y + MarkerRad);
                    // The green channel is 153 + 51 * accuracy: accuracy 1.0 gives 204
                    // (0xFF00CC00), and 0.5 gives 178.
                    locationDrawable.getPaint().setColor(0xFF000000 + ((153 + (int)(51 * accuracy)) * 256));
            } else {
                    // For an invalid fix the large marker turns black but keeps its previous
                    // bounds, and a smaller marker of radius 30/4 = 7 px shows the fix itself.
                    locationDrawable.getPaint().setColor(0xFF000000);
                    invalidLocationDrawable.setBounds(_X - MarkerRad/4, _Y - MarkerRad/4, _X + MarkerRad/4, _Y + MarkerRad/4);
                if (accuracy < -2.0) accuracy = -2.0;  if (accuracy >= 0.0) accuracy = 0.0;
                    // Accuracy is clamped to [-2, 0] and the green channel becomes 64 + (accuracy
                    // + 2) * 64, so -2 gives 64, -1 gives 128 and 0 gives 192.
                    invalidLocationDrawable.getPaint().setColor(0xFF000000 + (64 + (int) ((accuracy + 2.0) * 128.0 / 2.0)) * 256);
            }
        }else{
                locationDrawable.getPaint().setColor(0xFF000000);
                invalidLocationDrawable.setBounds(-1, -1, -1, -1);
        }
    }

    private void UpdateBeaconsDrawables(ArrayList<GeoBeacon> beaconsLatLong){
        double min_X = Double.MAX_VALUE;
        double max_X = -Double.MAX_VALUE;
        double min_Y = Double.MAX_VALUE;
        double max_Y = -Double.MAX_VALUE;
        double scale_val_X = Double.MAX_VALUE;
        double scale_val_Y = Double.MAX_VALUE;
        // Without a map the view fits the bounding box of the beacons; with a map it fits the
        // map's extent, converted from pixels to location units by map_scale.
        if(map == null){
            for(GeoBeacon beacon : beaconsLatLong){
                if(min_X>beacon.longitude)
                    min_X = beacon.longitude;
                if(min_Y>beacon.latitude)
                    min_Y = beacon.latitude;
                if(max_X<beacon.longitude)
                    max_X = beacon.longitude;
                if(max_Y<beacon.latitude)
                    max_Y = beacon.latitude;
            }
        }else{
            min_X = map_offset_X;
            min_Y = map_offset_Y;
            max_X = map_offset_X+map.getWidth()*map_scale;
            max_Y = map_offset_Y+map.getHeight()*map_scale;
        }
        int width = getWidth();
        int height = getHeight();
        // Each axis leaves a margin of MarkerRad on both sides, for example (1080 - 60) / 0.002 =
        // 510000 px per unit; an axis with zero span keeps MAX_VALUE so that the other axis
        // decides.
        if(max_X !=  min_X)
            scale_val_X = (width-MarkerRad*2)/(max_X -  min_X);
        if(max_Y !=  min_Y)
            scale_val_Y = (height-MarkerRad*2)/(max_Y-min_Y);
        scale = Math.min(scale_val_X,scale_val_Y);
        // With no span on either axis, for example a single beacon, the scale falls back to 1.0.
        if(scale == Double.MAX_VALUE) scale=1.0;
        // Shifting the origin by MarkerRad / scale units places the minimum coordinate 30 px
        // inside the edge.
        offset_X =  min_X - MarkerRad/scale;
        offset_Y =  min_Y - MarkerRad/scale;
        beaconsDrawable.clear();
        for(GeoBeacon beacon : beaconsLatLong){
            int _X = (int)((beacon.longitude-offset_X)*scale);
            int _Y = height-(int)((beacon.latitude-offset_Y)*scale);
            ShapeDrawable _beaconDrawable = new ShapeDrawable(new OvalShape());
            // The negated signal is clamped to [20, 100] and remapped to 0..100, with 0 read as
            // 100; for example signal -60 gives 60, then 50.
            int cntr = -beacon.signal;
            if(cntr == 0) cntr = 100;
            if(cntr>100) cntr=100;
            if(cntr<20) cntr=20;
            cntr=(cntr-20)*100/80;
            // A low value is pure red and a high value pure blue: 50 gives red 127 and blue 127.
            int mod_25RGB = (255*(100-cntr)/100)*65536;
            int bright = (255*cntr)/100;
            _beaconDrawable.getPaint().setColor(0xFF000000+mod_25RGB+bright);
            double rel= 20.0/(100.0-cntr*1.0+20.0);

            // The integer cast comes before the halving, so value 0 gives a half-size of 16, value
            // 50 gives 14 and value 100 gives 4; stronger signals draw larger circles.
            int split = (int)(8+MarkerRad*(1.0-rel))/2;
            _beaconDrawable.setBounds(_X-split, _Y-split, _X+split, _Y+split);
            beaconsDrawable.add(_beaconDrawable);
        }
    }

    private void UpdateProgressDrawable(){
        // A 10 px black square moves 10 px to the right on each location update and returns to the
        // left edge before it would pass the view's width.
        counterDrawable.setBounds(counter, 0, counter+10, 10);
        counter+=10;
        if(counter+10>getWidth())
            counter=0;
    }

    private void UpdateMapMatrix(){
        if(map != null){
            Matrix matrix = new Matrix();
            // The bitmap is flipped about its own centre, scaled from map pixels to screen pixels
            // by scale * map_scale, flipped again about the view centre, and then shifted by the
            // map origin's offset converted to pixels.
            matrix.postScale(1, -1, map.getWidth()/2, map.getHeight()/2);
            float sc= (float)(scale*map_scale);
            matrix.postScale(sc,sc);
            matrix.postScale(1,-1, getWidth()/2, getHeight()/2);
            matrix.postTranslate((float)((map_offset_X-offset_X)*scale),(float)(-(map_offset_Y-offset_Y)*scale));
            map_matrix = matrix;
        }else
            map_matrix=null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The map is drawn first so that every marker and the text appear on top of it.
        if(map != null && map_matrix != null)
            canvas.drawBitmap(map, map_matrix, null);
        locationDrawable.draw(canvas);
        for(ShapeDrawable beaconDrawable : beaconsDrawable)
            beaconDrawable.draw(canvas);
        invalidLocationDrawable.draw(canvas);
        counterDrawable.draw(canvas);
        // The text paint is created on the first draw and reused: black and 40 px high, with note
        // at y 50 and the location description at y 100.
        if(paint == null){
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xFF000000);
            paint.setTextSize(40);
        }
        canvas.drawText(note,10,50,paint);
        canvas.drawText(note2,10,100,paint);
    }
}
