package com.pelvador.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with DocumentView, with the host's part played by hand: Robolectric's WebView
 * loads no page and runs no JS, so the page's callbacks are called here and the JS the view sends
 * is printed from VLog's lines. Run it with: mvn -q test -Dtest=DocumentViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        DocumentView.setHost("http://localhost:8/jssdk/doc-sdk/dist/mobile.html");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentView view = new DocumentView(activity);
        activity.setContentView(view);
        view.addListener((what, msg) -> System.out.println("event " + what + ": " + msg));

        // The page's part: it finishes loading and sends one doodle through the bridge.
        view.getWebViewClient().onPageFinished(view, "http://localhost:8/jssdk/doc-sdk/dist/mobile.html");
        ((DocumentView.DoodleJS) shadowOf(view).getJavascriptInterface("doodlesdk")).toServer("{\"type\":\"path\"}");

        view.init("cid", "{\"basic\":{\"width\":1280,\"height\":720}}");
        view.createDocument("user", "doc");
        view.setEditable(true);
        view.setDrawType(IDocument.DrawType.RECT);
        view.setDoc("hash", "{\"page\":1}");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
