/*
 * Drives the FAQ screen through every entry. Each click on the list replaces it with a page
 * fragment whose web view must have loaded the matching asset, and whose text must contain the
 * entry's title string. The back stack is then popped to bring the list back. The last page is
 * left open so that its mailto link can be handed to the web view client, which must start a
 * SENDTO mail intent, and so that a recreate can check that the page fragment survives.
 */
package com.melrinia.tools.calendar.ui.faq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.webkit.WebView;

import com.melrinia.tools.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FAQAcitivityTest {

    @Test
    public void eachEntryOpensItsPageAndTheMailLinkSendsAMail() throws Exception {
        ActivityController<FAQAcitivity> controller = Robolectric.buildActivity(FAQAcitivity.class).setup();
        FAQAcitivity activity = controller.get();
        // files and titles are parallel arrays in list order: list position i is expected to open
        // files[i] and to answer titles[i].
        String[] files = {"faq_1", "faq_2", "faq_3", "faq_4", "faq_5", "faq_6", "faq_7", "faq_8",
                "faq_9", "faq_99"};
        int[] titles = {R.string.faq_1, R.string.faq_2, R.string.faq_3, R.string.faq_4,
                R.string.faq_5, R.string.faq_6, R.string.faq_7, R.string.faq_8, R.string.faq_9,
                R.string.faq_99};
        String page = null;
        WebView webView = null;
        for (int i = 0; i < files.length; i++) {
            // The list is looked up again on each pass because popping the back stack brings a
            // list fragment back into the content container.
            ListFragment list = (ListFragment) activity.getFragmentManager()
                    .findFragmentById(android.R.id.content);
            list.getListView().performItemClick(null, i, i);
            // Fragment transactions are posted, not run at once; without this the content
            // container would still hold the list.
            activity.getFragmentManager().executePendingTransactions();
            Fragment content = activity.getFragmentManager().findFragmentById(android.R.id.content);
            webView = content.getView().findViewById(R.id.web_view);
            String url = shadowOf(webView).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + files[i] + ".html", url);
            // The page answers the entry's title.
            try (InputStream in = activity.getAssets().open(files[i] + ".html")) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(page.contains(activity.getString(titles[i])));
            // The last page is not popped, so page and webView keep its values for the mail link
            // and the rotation checks below.
            if (i < files.length - 1) {
                activity.getFragmentManager().popBackStackImmediate();
            }
        }

        Matcher m = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
        assertTrue(m.find());
        // True means the client handles the link itself instead of letting the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, m.group(1)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@app-maker.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A rotation keeps the page that was shown.
        controller.recreate();
        controller.get().getFragmentManager().executePendingTransactions();
        // After recreate the restored fragment state must put the page fragment, not the list,
        // back in the content container.
        assertTrue(controller.get().getFragmentManager().findFragmentById(android.R.id.content) instanceof FAQContentFragment);
    }
}
