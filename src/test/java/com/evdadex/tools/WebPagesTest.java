package com.evdadex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: every web-page screen opens item details with one "@Web" tab on its link. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void eachWebPageOpensOneWebTabOnItsLink() {
        Object[][] pages = {
                {com.evdadex.wallet.Feedback.class, "feedback_link_url"},
                {com.evdadex.wallet.DeleteAccount.class, "delete_account_link_url"},
                {com.evdadex.wallet.Registration.class, "registration_link_url"},
                {com.evdadex.wallet.PassRecovery.class, "pass_reset_link_url"},
                {com.evdadex.wallet.sol.feedback.class, "ext_link_5_url"},
                {com.evdadex.wallet.sol.guest_info.class, "guest_info_url"},
                {com.evdadex.wallet.sol.guest_locations.class, "guest_location_url"},
                {Online.class, "www_link_url"},
                {LotteryForm.class, null},
        };
        for (Object[] page : pages) {
            Activity trampoline = Robolectric.buildActivity((Class<? extends Activity>) page[0]).create().get();
            Intent intent = shadowOf(trampoline).getNextStartedActivity();
            assertNotNull(page[0] + " opens nothing", intent);
            assertEquals("com.evdadex.tools.ItemDetails", RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
            assertArrayEquals(new String[]{"@Web"}, intent.getStringArrayExtra("call.params.tabs"));
            if (page[1] != null) {
                Activity a = trampoline;
                String url = a.getString(a.getResources().getIdentifier((String) page[1], "string", a.getPackageName()));
                assertEquals(url, intent.getStringExtra("call.params.image_url"));
            }
        }
    }
}
