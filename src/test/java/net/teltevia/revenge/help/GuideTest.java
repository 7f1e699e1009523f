/*
 * Opens the game guide from the main screen's help icon and reads the URL that its WebView was
 * told to load. That URL depends on the default locale: index_en.html by default, index.html for
 * Italy. fetch() then requests the URL over HTTPS and checks that the served page carries the
 * matching heading.
 */
package net.teltevia.revenge.help;

import android.webkit.WebView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** What the guide host answers at a url (HTTPS, the default port). */
    static String fetch(String url) throws Exception {
        // The cast needs an https URL; any other scheme would give a different connection class.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] chunk = new byte[4096];
            // Copies 4096-byte chunks until read returns no more bytes.
            for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** The guide opened from the main screen's help icon: the url its page loads. */
    private static String guideUrl(MainActivity main) {
        main.findViewById(R.id.actionHelp).performClick();
        GuideActivity guide = Session.open(GuideActivity.class, Session.nextStarted(2000));
        assertEquals("Game guide", guide.getTitle().toString());
        // Robolectric's WebView shadow only records the last URL passed to it, without rendering
        // it.
        return shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void theGuideLoadsItsPageFromTheGuideHost() throws Exception {
        String url = guideUrl(Session.signIn());
        assertEquals("https://game-server.example/rog/guide/index_en.html", url);
        assertTrue(fetch(url).contains("<h1>Guide</h1>"));
    }

    @Test
    public void italianGetsTheItalianPage() throws Exception {
        MainActivity main = Session.signIn();
        Locale before = Locale.getDefault();
        // Set after sign-in but before the guide opens; the finally block restores it so that
        // later tests keep the default locale.
        Locale.setDefault(Locale.ITALY);
        try {
            String url = guideUrl(main);
            assertEquals("https://game-server.example/rog/guide/index.html", url);
            assertTrue(fetch(url).contains("<h1>Guida</h1>"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
