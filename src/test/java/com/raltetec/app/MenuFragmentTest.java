/*
 * Opens the home screen's menu tab as Gina and checks two of its entries: a site page shown in the
 * in-app web view, and the contact form. clickMenu taps an entry, asserts which screen was started
 * and returns that intent, which each test uses to build the screen.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import com.raltetec.TestSupport;
import com.raltetec.utils.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The menu tab opens the site's pages in the app and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    private MainActivity main;

    @Before
    public void openMenuTab() {
        TestSupport.freshServers();
        TestSupport.loginAs("gina@example.com", "gina12345");
        main = TestSupport.home().get();
        main.findViewById(R.id.bot_help_btn).performClick();
        // The condition is already true, so this wait does not depend on any view.
        TestSupport.waitUntil("menu tab", () -> true);
    }

    private Intent clickMenu(int id, Class<?> expected) {
        main.findViewById(id).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pageOpensInAppAndOutsideLinksGoToTheBrowser() {
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, clickMenu(R.id.charter_btn, WebviewActivity.class)).setup().get();
        WebView web = page.findViewById(R.id.webview);

        assertEquals(page.getString(R.string.menu_charter), page.getTitle().toString());
        // The page's title and first URL come from the string resources for the chosen entry.
        assertEquals(page.getString(R.string.charter_link), Shadows.shadowOf(web).getLastLoadedUrl());
        // Links on the same site keep loading inside the web view.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://site.example/faq");
        assertEquals("https://site.example/faq", Shadows.shadowOf(web).getLastLoadedUrl());
        // A link to another host is handed to a VIEW intent, for the browser.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/");
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void contactMessageIsSent() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, clickMenu(R.id.contact_us_btn, ContactUsActivity.class)).setup().get();
        TestSupport.type(contact, R.id.input_subject, "Question");
        TestSupport.type(contact, R.id.text, "How do I invite a friend?");
        // The send button is found by its label rather than by an id.
        TestSupport.button(contact, R.string.send).performClick();
        // The screen finishes once the message has been sent, so the toast is read only after
        // that.
        TestSupport.waitUntil("sent", contact::isFinishing);

        assertEquals(contact.getString(R.string.contact_us_ok), ShadowToast.getTextOfLatestToast());
    }
}
