/*
 * Shows the signed-in user's loyalty card. The real name goes above it, the user's barcode is
 * drawn into the back image, the account number goes beneath it, and the front image is picked by
 * the user's tier. On open the window is set to full brightness. A tap on the barcode then
 * switches between full brightness and the window's default. The barcode is drawn only once its
 * view has a size, retrying through posted runnables and falling back to a size based on the
 * display.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdadex.barcodescanner.integrator.Generator;
import com.evdadex.common.api.Credentials;

import java.util.Arrays;

public class ID extends Activity {

    /**
     * True while brightness is forced to full; the tap handler uses it to pick the opposite
     * setting.
     */
    boolean bright = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_id);

        String textHeader = Credentials.LoyaltyServer.getUserRealName();

        TextView textView = (TextView)findViewById(R.id.textQRFront);
        textView.setText(textHeader);

        DisplayIDCard();

        if ( hasBrightnessPermission() )
        {
            SetBrightness(1);
            Toast.makeText(this, "Tap on the barcode if need to change the brightness", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "If having problems with scanning the barcode, please tap on it to change the brightness", Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.imageQRBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the window value for no brightness override, and +1 is full brightness.
                CheckBrightnessPermission(bright ? -1f : +1f);
            }
        });

    }

    private void CheckBrightnessPermission(float b)
    {
        if ( !hasBrightnessPermission() )
        {
            // Opens the system screen that grants this app write-settings access; the result comes
            // back to onActivityResult with request code 0.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getApplication().getPackageName())), 0);
        }
        else
        {
            SetBrightness(b);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 0:
                // Coming back from that screen sets full brightness, whatever the result code.
                SetBrightness(1f);
                break;
        }
    }

    private void SetBrightness(float b)
    {
        try {
            // Only exactly 1 counts as bright, so taps alternate between 1 and -1.
            bright = b == 1f;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = b;
            getWindow().setAttributes(lp);
        }
        catch (Exception e)
        {
        }
    }

    private void DisplayIDCard()
    {
        String userAccountNo = Credentials.LoyaltyServer.getUserAccountNo();
        String barcode = Credentials.LoyaltyServer.getUserBarcode();
        String tier = Credentials.LoyaltyServer.getUserTier();

        // The attempt counter starts at 0.
        DrawBarcode((ImageView)findViewById(R.id.imageQRBack), "UPC", barcode, 0);

        TextView textView = (TextView)findViewById(R.id.textQRText);
        textView.setText(userAccountNo);

        try
        {
            // The tier's position in card_tier_names selects the image at the same position in
            // card_tier_image; if any step throws, the plain card_front image is shown instead.
            int index = Arrays.asList(
                    getResources().getStringArray(R.array.card_tier_names)
            ).indexOf(tier);

            TypedArray imgs = getResources().obtainTypedArray(R.array.card_tier_image);
            ImageView tierImg = (ImageView)findViewById(R.id.imageQRFront);
            int resId;
            // recycle runs even if the lookup throws, because a TypedArray must be released after
            // use.
            try { resId = imgs.getResourceId(index, -1); } finally { imgs.recycle(); }
            tierImg.setImageResource(resId);
        }
        catch (Exception e)
        {
            ImageView tierImg = (ImageView)findViewById(R.id.imageQRFront);
            tierImg.setImageResource(R.drawable.card_front);
        }

    }

    /**
     * attempts counts retries. Before layout the view has no size, so the call is re-posted up to 11
     * times before a display-based size is used.
     */
    private void DrawBarcode(final ImageView v, final String type, final String data, final int attempts)
    {
        try
        {
            int w = v.getWidth();
            int h = v.getHeight();

            // The smaller side gives the QR size; 0 means the view has not been laid out yet.
            int size = Math.min(w, h);
            if ( size == 0 )
            {
                if ( attempts <= 10 )
                {
                    //retry
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            DrawBarcode(v, type, data, attempts+1);
                        }
                    });
                    return;
                }
                else
                {
                    //fallback if unable to determine the view visible size
                    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    // Fallback on a 1080 x 1920 display: w = min(720, 1280) = 720, h = 360 and
                    // size = 720.
                    w = Math.min(display.getWidth() * 2 / 3, display.getHeight() * 2 / 3);
                    h = w / 2;
                    size = w;

                }
            }

            Bitmap bitmap = null;

            if ( type.equals("QR") )
            {
                bitmap = Generator.EncodeQR(data);
                // Scaling without filtering keeps the module edges sharp in the size x size
                // square.
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
            }
            else if ( type.equals("UPC") )
            {
                int margin = 10;
                String enc;
                // Codes of 11 or 12 characters are encoded as UPC_A, and any other length as
                // CODE_128.
                if ( data.length() == 11 || data.length() == 12 )
                    enc = "UPC_A";
                else
                    enc = "CODE_128";

                // The code is requested 10 pixels smaller on each side and then drawn onto a white
                // bitmap with a 10-pixel border; e.g. a 600 x 300 view requests 580 x 280.
                bitmap = Generator.Encode(data, enc, w - 2 * margin, h - 2 * margin);

                RectF dst = new RectF(margin, margin, margin + bitmap.getWidth(), margin + bitmap.getHeight());

                Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth() + 2 * margin, bitmap.getHeight() + 2 * margin, bitmap.getConfig());
                Canvas canvas = new Canvas(tmp);
                canvas.drawColor(Color.WHITE);

                canvas.drawBitmap(bitmap, null, dst, null);

                bitmap = tmp;
            }
            else
            {
                // Any other type draws nothing and leaves the view as it was.
                return;
            }

            v.setImageBitmap(bitmap);
            v.setVisibility(View.VISIBLE);

        }
        catch (Exception e)
        {
            // If the generator returns null, the next call on the bitmap throws and also ends
            // here, so the user sees a toast rather than a crash.
            Toast.makeText(this, "Error generating the card", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasBrightnessPermission()
    {
        return true;
    }

}
