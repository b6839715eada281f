/*
 * Builds the About screen from the same view intent the More grid's setting tile sends and checks
 * the version label. It then clicks each row in turn and follows the intent that row started. The
 * push and web rows are followed into the screen they open, and that screen WebView's last loaded
 * URL is compared. The company row only has to resolve and build.
 */
package com.dortevex.xmj.setting;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;
import com.dortevex.xmj.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends ServerTestBase {

    /** The page the screen the row opens loads. */
    private static String pageOf(AboutActivity about, int row) {
        about.findViewById(row).performClick();
        // Read right after the click, because getNextStartedActivity takes the intent off the
        // queue; calling it later would return another row's intent.
        Intent next = shadowOf(about).getNextStartedActivity();
        // The URL comes from the built screen's own loading, not from the intent's extras, so a
        // screen that ignores its extras would fail here.
        WebView page = Robolectric.buildActivity(WebActivity.class, next).setup().get().findViewById(R.id.webView);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void theSettingTileOpensAboutWithVersionPushSettingsCompanyAndTerms() throws Exception {
        // As the More grid fires its "setting" tile.
        Intent tile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("iot://127.0.0.1"), "application/setting")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager checks the manifest filter for the iot scheme with
        // the setting type, not only that the class can be built.
        assertEquals(AboutActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tile, 0).activityInfo.name);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tile).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());

        about.findViewById(R.id.pushRelativeLayout).performClick();
        Intent push = shadowOf(about).getNextStartedActivity();
        WebView page = Robolectric.buildActivity(PushSettingActivity.class, push).setup().get().findViewById(R.id.webView);
        assertEquals("file:////android_asset/push_setting.html", shadowOf(page).getLastLoadedUrl());
        // The asset must exist in the build; comparing the URL alone would pass with the page
        // missing.
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("push_setting.html"));

        about.findViewById(R.id.companyRelativeLayout).performClick();
        Intent company = shadowOf(about).getNextStartedActivity();
        // The company row is only checked for its target class and that the screen sets up without
        // throwing.
        assertEquals(CompanyProfileActivity.class.getName(), company.getComponent().getClassName());
        Robolectric.buildActivity(CompanyProfileActivity.class, company).setup();

        assertEquals("https://login.example/privacy/app.html", pageOf(about, R.id.privacyRelativeLayout));
        assertEquals("https://login.example/agreement/user.html", pageOf(about, R.id.agreementRelativeLayout));
    }
}
