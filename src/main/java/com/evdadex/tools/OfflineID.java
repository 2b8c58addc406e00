/*
 * Shows an offline ID card from the last saved account, barcode, tier and name in MdxPreference,
 * and closes at once when no account is stored. The back image shows the barcode and the front
 * image shows the tier artwork. Screen brightness starts at full, and tapping the barcode toggles
 * it. Drawing the barcode waits for layout by posting retries to the image view.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdadex.barcodescanner.integrator.Generator;
import com.evdadex.common.api.MdxPreference;

import java.util.Arrays;
import java.util.List;

public class OfflineID extends Activity {
    private String account_no;
    private String barcode;
    private String tier;
    /**
     * True while the window brightness is forced to 1, false after it is set to -1, which is
     * LayoutParams.BRIGHTNESS_OVERRIDE_NONE and lets the system setting apply.
     */
    boolean bright =false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MdxPreference preference = MdxPreference.getInstance(this, this.getResources().getXml(R.xml.preferences_properties));
        account_no = preference.getString("last_account", "");
        barcode = preference.getString("last_barcode", "");
        tier = preference.getString("last_tier", "");
        String fullname = preference.getString("last_real_name", "");
        // With no stored account there is nothing to show, so the activity closes before any
        // layout is set.
        if (account_no==null || account_no.length()<=0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_id_offline);
        TextView textView = (TextView) (findViewById(R.id.textQRFront));
        textView.setText(fullname);
        DisplayIDCard();
        if(hasBrightnessPermission()) {
            SetBrightness(1);
            Toast.makeText(this, "Tap on the barcode if need to change the brightness", Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, "If having problems with scanning the barcode, please tap on it to change the brightness", Toast.LENGTH_LONG).show();
        findViewById(R.id.imageQRBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the brightness: from full to -1 (system setting), otherwise to
                // 1.
                CheckBrightnessPermission(bright?-1:1);
            }
        });
    }

    private void  CheckBrightnessPermission(float bright){
        // Without the permission, the system write-settings screen for this package opens with
        // request code 0, which onActivityResult handles.
        if(!hasBrightnessPermission()){
            startActivityForResult(
                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getApplication().getPackageName()))
            ,0);
        }
        else SetBrightness(bright);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 sets full brightness whatever resultCode comes back.
        switch(requestCode){
            case 0:
                SetBrightness(1);
                break;
        }
    }

    private void SetBrightness(float val){
        // Only an exact 1 counts as bright; failures while applying the window attributes are
        // ignored.
        bright=val==1;
        try {
            WindowManager.LayoutParams LP = getWindow().getAttributes();
            LP.screenBrightness = val;
            getWindow().setAttributes(LP);
        } catch (Exception ignore){
        }
    }

    private void DisplayIDCard() {
        // The barcode is always drawn as type "UPC", starting at attempt 0.
        DrawBarcode((ImageView)findViewById(R.id.imageQRBack), "UPC",barcode ,0);
        TextView textView = (TextView) (findViewById(R.id.textQRText));
        textView.setText(account_no);
        try {
            // The tier's position in card_tier_names picks the image at the same position in
            // card_tier_image, so both arrays must be in the same order; if anything in the lookup
            // throws, card_front is shown.
            List<String> tiers = Arrays.asList(getResources().getStringArray(R.array.card_tier_names));
            int index = tiers.indexOf(tier);
            TypedArray ids = getResources().obtainTypedArray(R.array.card_tier_image);
            int resId;
            try { resId = ids.getResourceId(index, -1); } finally { ids.recycle(); }
            ((ImageView) findViewById(R.id.imageQRFront)).setImageResource(resId);
        } catch (Exception ignore) {
            ((ImageView) findViewById(R.id.imageQRFront)).setImageResource(R.drawable.card_front);
        }
}

    private void DrawBarcode(final ImageView imageView, final String barType, final String barcode, final int attempts) {
        try {
            int barWidth = imageView.getWidth();
            int barHeight = imageView.getHeight();
            int size = Math.min(barWidth, barHeight);
            if (size == 0){
                // the view may not be laid out yet; retry a few times before falling back to the display size
                if (attempts <= 10) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            DrawBarcode(imageView, barType, barcode, attempts + 1);
                        }
                    });
                    return;
                } else {
                    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    // Example: on a 1080x1920 display, size = min(720, 1280) = 720, so the barcode
                    // area is 720x360.
                    size = Math.min(display.getWidth()*2/3, display.getHeight()*2/3);
                    barWidth=size;
                    barHeight=size/2;
                }
            }
            Bitmap pict;
            if (barType.equals("QR")) {
                pict = Generator.EncodeQR(barcode);
                // The QR bitmap is scaled to a size x size square without filtering.
                pict = Bitmap.createScaledBitmap(pict, size, size, false);
            } else if (barType.equals("UPC")) {
                // Only the length is checked: 11 or 12 characters use UPC_A, any other length uses
                // CODE_128.
                String format = ((barcode.length() == 11 || barcode.length() == 12) ? "UPC_A" : "CODE_128");
                // The code is encoded 20px smaller and then centred on a white canvas with a 10px
                // border on each side; for a 700x350 view it encodes at 680x330, and the canvas is
                // the result's size plus 20 in each direction.
                barWidth -= 20;
                barHeight -= 20;
                pict = Generator.Encode(barcode, format, barWidth, barHeight);
                RectF dst = new RectF(10, 10, pict.getWidth() + 10, pict.getHeight() + 10);
                Bitmap destPic = Bitmap.createBitmap(pict.getWidth() + 20, pict.getHeight() + 20, pict.getConfig());
                Canvas canvas = new Canvas(destPic);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(pict, null, dst, null);
                pict = destPic;
            } else return;
            imageView.setImageBitmap(pict);
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception ignore) {
            // Any failure in drawing shows a toast in place of the card.
            Toast.makeText(this, "Error generating the card", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasBrightnessPermission(){
        return true;
    }

}
