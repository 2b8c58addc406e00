/*
 * Routes NFC tag discovery to one activity while it is in the foreground and reads a two-part
 * value from the intent that results. enableExclusive registers a pending intent that delivers
 * tags back to the same activity, disableExclusive removes that registration, and getValue splits
 * the URI of an NDEF-discovered intent into authority and path.
 */
package com.evdadex.common.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;

/*
 * Class for NFC operations
 */
public class nfc {

    public static void enableExclusive(NfcAdapter nfcAdapter, Activity activity, String uriScheme) {
        if (nfcAdapter == null)
            return;
        // From Android 12 the pending intent must state its mutability, and it has to be mutable
        // so the system can add the tag extras when it fires.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        else
            flags |= PendingIntent.FLAG_UPDATE_CURRENT;

        // SINGLE_TOP hands the tag to the running instance through onNewIntent instead of stacking
        // a new copy of the activity.
        PendingIntent nfcPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0,
                new Intent(activity.getApplicationContext(), activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // With a scheme set, only NDEF messages whose URI uses that scheme match this filter.
        if (uriScheme != null)
            ndef.addDataScheme(uriScheme);
        IntentFilter[] filters = new IntentFilter[] {ndef};
        // Inner arrays are ANDed and the outer array ORed, so a tag offering either NfcA or Ndef
        // is dispatched here.
        String[][] techList = new String[][] { new String[] { NfcA.class.getName() }, new String[] { Ndef.class.getName()} };

        nfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent, filters, techList);
    }

    public static void disableExclusive(NfcAdapter nfcAdapter, Activity activity) {
        if (nfcAdapter == null)
            return;
        nfcAdapter.disableForegroundDispatch(activity);
    }

    public static String[] getValue(Intent intent, String uriPrefix) {
        try {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))  {
                Uri uri = Uri.parse(intent.toUri(0));
                if (uriPrefix.equalsIgnoreCase(uri.getScheme())) {
                    String param = uri.getPath();
                    if (param != null && param.startsWith("/"))
                        param = param.substring(1);
                    return new String[] { uri.getAuthority(), param };
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
