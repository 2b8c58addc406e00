/*
 * Static Android helpers: barcode digit fixes and conversions, string and bitmap utilities,
 * notifications, a coloured strip drawn under the status bar, reflective access to the application
 * context and runtime permission checks. The only shared state is the density cached in scale and
 * the per-colour drawables in indicators. Both are filled lazily and never cleared.
 * addNotification builds through createNotification, which on Android O and later creates the
 * channel before building. Most helpers swallow exceptions and return a neutral value such as "",
 * null or false.
 */
package com.evdadex.common.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.HashMap;

public class tools {

    /**
     * Taken from the first context passed to dpToPixel, after which the context of later calls is
     * ignored.
     */
    private static Float scale = null;

    public static String getAppTitle(Context context) {
        try {
            // A label given as plain text has no resource behind labelRes, so getString throws and
            // the method returns "".
            return context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Recomputes the last character as the check digit from all the characters before it. For
     * "036000291450" the odd positions from the right sum to 14 and the even positions to 16, so
     * 16 + 3*14 = 58 and the check digit is 2, giving "036000291452".
     */
    public static String FixUPCCheckDigit(String upc) {
        if (upc == null || upc.length() == 0)
            return upc;
        int last = upc.length() - 1;
        int[] total = {0,0};
        // digits are counted from the right, the one next to the check digit gets weight 3
        for(int i=1;i<=last;i++)
        {
            total[i%2] += Character.getNumericValue(upc.charAt(last-i));
        }
        // The outer modulo turns 10 into 0 when the weighted sum is already a multiple of 10.
        int check_digit = (10-((total[0] + 3*total[1])%10))%10;
        return upc.substring(0, last) + check_digit;
    }

    /**
     * Only a 13-digit EAN with a leading 0 is shortened, so "0036000291452" becomes
     * "036000291452". Any other input comes back unchanged.
     */
    public static String EAN2UPC(String ean) {
        if (ean == null)
            return ean;
        if (ean.length() != 13)
            return ean;
        if (!ean.startsWith("0"))
            return ean;
        return ean.substring(1);
    }

    public static String toTitleCase(String str) {
        if (str == null || str.length() == 0)
            return str;
        // The split is on single whitespace characters, and words of length 1 or less after
        // trimming are dropped, so "HELLO a WORLD" gives "Hello World". The first letter keeps its
        // case, so "hello" stays "hello".
        String[] words = str.split("\\s");
        String res = "";
        for(String word : words) {
            if (word.trim().length() > 1)
                res += word.trim().substring(0, 1) + word.trim().substring(1).toLowerCase() + ' ';
        }
        return res.trim();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        // Drawables that report no intrinsic size, -1 for example, are rendered at 20 by 20
        // pixels.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0)
            width = 20;
        if (height <= 0)
            height = 20;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dpToPixel(int dp, Context context) {
        if (scale == null)
            scale = context.getResources().getDisplayMetrics().density;
        // Truncates toward zero, so 10 dp at density 2.75 gives 27 rather than 28.
        return (int) (dp * scale);
    }

    public static <T> T nvl(T a, T b) {
        return a == null ? b : a;
    }


    /**
     * Expects 8 characters: number system, six body digits and check digit, and shorter input
     * throws. The sixth body digit decides where the zeros go, so "01234505" gives "012000003455".
     */
    public static String convertUPCEtoUPCA(String upce){
        char lastVal = upce.charAt(6);       //Gets the last digit to determine the format of below logic.
        char c[] = new char[6];
        // c holds the six body digits, characters 1 to 6, so lastVal is also c[5].
        upce.getChars(1,7,c,0);

        StringBuilder upca = new StringBuilder(12);
        upca.append(upce.charAt(0));

        switch(lastVal) {
            case '0':
            case '1':
            case '2':
                upca.append(c,0,2);
                upca.append(lastVal);
                upca.append("0000");
                upca.append(c,2,3);
                break;
            // "01234535" gives "012300000455".
            case '3':
                upca.append(c,0,3);
                upca.append("00000");
                upca.append(c,3,2);
                break;
            // "01234545" gives "012340000055".
            case '4':
                upca.append(c,0,4);
                upca.append("00000");
                upca.append(c[4]);
                break;
            // Digits 5 to 9 keep five body digits and move lastVal to the end of the body, so
            // "01234565" gives "012345000065".
            default:
                upca.append(c,0,5);
                upca.append("0000");
                upca.append(lastVal);
                break;
        }
        upca.append(upce.charAt(7));
        return upca.toString();
    }


    /**
     * Tapping the notification opens the given activity. Any exception is swallowed, so a failure
     * to post is silent.
     */
    public static void addNotification(Context context, String title, String description, Class<?> activity, int iconId, int notificationId, String channelName, String channelId) {
        try {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, activity),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = createNotification(context, title, description, iconId, channelName, channelId);
            // The tap action is attached to the already built notification rather than through the
            // builder.
            notification.contentIntent = contentIntent;
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        } catch (Exception ignored) {
        }
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    private static Notification createNotification(Context context, String title, String description, int iconId, String channelName, String channelId) {
        // The channel is created before each build, so the channelId passed to the builder exists
        // on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(context, channelName, channelId, NotificationManagerCompat.IMPORTANCE_HIGH);
        Notification n =
                new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setContentText(description)
                        .setSmallIcon(iconId)
                        .build();
        // Timestamp, default sound and vibration, and a red light blinking 250 ms on and 250 ms
        // off are written directly onto the built notification.
        n.when = System.currentTimeMillis();
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.ledARGB = Color.RED;
        n.ledOnMS = 250;
        n.ledOffMS = 250;

        return n;
    }

    /**
     * Does nothing below Android O, where channels do not exist.
     */
    public static void createNotificationChannel(Context context, String channelName, String channelId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }
    }

    public static void playNotificationSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A null ringtone or a playback error is caught, so the call silently plays nothing.
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception ignored) {
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // The framework dimension is looked up by name; when it is not found the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Maps an ARGB colour to the strip drawable built for it. showColorIndicator also uses it to
     * recognise a background that it set itself.
     */
    static HashMap<Integer, Drawable> indicators = null;

    /**
     * Draws a solid strip one third of the status bar height, for example 24 px under a 72 px bar,
     * across the bottom of the decor view's first child, or removes it when color is null. A
     * background that is not one of the cached strips is left untouched.
     */
    public static void showColorIndicator(Window window, Integer color) {
        View rootView;
        final int indicatorHeight = getStatusBarHeight(window.getContext()) / 3;
        final int screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        if (screenWidth <= 0)
            return;
        if (window.getDecorView() instanceof ViewGroup) {
            if (((ViewGroup) window.getDecorView()).getChildCount() > 0)
                rootView = ((ViewGroup) window.getDecorView()).getChildAt(0);
            else
                return;
        } else
            return;
        Drawable prevColor = rootView.getBackground();
        if (prevColor != null) {
            // Without a cache, the existing background cannot be a strip set here, so the view
            // keeps it.
            if (indicators == null) return;
            for(Drawable c : indicators.values()) {
                // A plain Drawable compares by identity, so only the exact cached instance
                // matches.
                if (prevColor.equals(c)) {
                    //remove
                    prevColor = null;
                    break;
                }
            }
            if (prevColor != null)
                return;
        }

        BitmapDrawable colorDrawable = null;
        if (color != null) {
            if (indicators == null) {
                indicators = new HashMap<>();
            }
            colorDrawable = (BitmapDrawable)indicators.get(color);
            // A cached strip whose width no longer equals the screen width, for example after
            // rotation, is rebuilt.
            if (colorDrawable != null && colorDrawable.getBitmap().getWidth() != screenWidth)
                colorDrawable = null;
            if (colorDrawable == null) {
                // A single pixel of the colour, scaled without filtering, yields a uniform strip.
                Bitmap indicator = Bitmap.createBitmap(new int[] {color}, 1, 1, Bitmap.Config.ARGB_8888);
                indicator = Bitmap.createScaledBitmap(indicator, screenWidth, indicatorHeight, false);
                colorDrawable = new BitmapDrawable(window.getContext().getResources(), indicator);
                // Bottom gravity draws the bitmap at its own size along the bottom edge instead of
                // stretching it over the whole view.
                colorDrawable.setGravity(android.view.Gravity.BOTTOM);
                indicators.put(color, colorDrawable);
            }
        }
        rootView.setBackgroundDrawable(colorDrawable);
    }

    @SuppressLint("PrivateApi")
    public static Context getStaticAppContext() {
        try {
            // Reads the process's Application through the hidden static
            // ActivityThread.currentApplication(). Any failure, including a null application,
            // returns null.
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getDeclaredMethod("currentApplication");
            Application ctx = (Application) method.invoke(null);
            return ctx.getApplicationContext();

        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request
     * and returns false, and the user's answer arrives later in the activity's permission callback
     * under requestCode. An exception returns false without any request.
     */
    public static boolean askPermission(Activity activity, String permission, int requestCode) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                return true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission}, requestCode);
        } catch (Exception ignored) {
        }
        return false;
    }
}
