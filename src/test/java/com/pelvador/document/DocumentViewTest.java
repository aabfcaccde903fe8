/*
 * Exercises DocumentView under Robolectric, where the WebView runs no JS, so each test drives the
 * page's side by hand through the WebViewClient and the "doodlesdk" bridge. It checks the JS the
 * view sends by reading VLog's lines under the DocumentView tag, and it checks the events that
 * reach a listener. setUp leaves every test with a freshly loaded view, an empty log and an empty
 * event list.
 */
package com.pelvador.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewTest {
    private static final String HOST = "http://localhost:8/jssdk/doc-sdk/dist/mobile.html";
    private static final String OPTS = "{\"basic\":{\"width\":1280,\"height\":720}}";
    /**
     * OPTS as the view sends it: a JSON string literal whose inner quotes are escaped.
     */
    private static final String QUOTED_OPTS = "\"{\\\"basic\\\":{\\\"width\\\":1280,\\\"height\\\":720}}\"";

    private Activity activity;
    private DocumentView view;
    /**
     * Each listener event is stored as "what:msg", so assertions can compare whole sequences.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The host must be set before the view is built, because the constructor loads the current
        // host.
        DocumentView.setHost(HOST);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DocumentView(activity);
        activity.setContentView(view);
        view.addListener((what, msg) -> events.add(what + ":" + msg));
        idle();
        // Drops whatever the view logged while it was being set up, so each test asserts only its
        // own calls.
        sent();
    }

    /** The JS calls the view sent since the last call, read back from VLog's lines. */
    private static List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DocumentView")) {
            calls.add(item.msg.replaceFirst("^javascript:", ""));
        }
        // Clearing here makes each call return only the lines written since the previous call, so
        // a test can check one step at a time.
        ShadowLog.clear();
        return calls;
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now; anything the view posts with a delay
        // stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void hostsThePageAtHost() {
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(shadowOf(view).getJavascriptInterface("doodlesdk") instanceof DocumentView.DoodleJS);
        assertEquals(HOST, shadowOf(view).getLastLoadedUrl());

        String other = "http://localhost:9/jssdk/doc-sdk/dist/other.html";
        DocumentView.setHost(other);
        // Neither an empty nor a null host replaces the last real one, so the views built below
        // still load "other".
        DocumentView.setHost("");
        DocumentView.setHost(null);
        // A view that is already built keeps the page it loaded; setHost affects only views built
        // afterwards.
        assertEquals(HOST, shadowOf(view).getLastLoadedUrl());
        assertEquals(other, shadowOf(new DocumentView(activity, null)).getLastLoadedUrl());
        assertEquals(other, shadowOf(new DocumentView(activity, null, 0)).getLastLoadedUrl());
    }

    @Test
    public void pageLifecycleReloadsHostUntilRetriesRunOut() {
        WebViewClient client = view.getWebViewClient();
        client.onPageFinished(view, HOST);
        // onPageFinished both marks the view ready and sends event 1 to listeners.
        assertTrue(view.isReady());
        assertEquals(Arrays.asList("1:界面加载完成"), events);

        // A page inside the SDK path is left alone; others reload HOST, five times in all.
        String reload = "http://localhost:9/jssdk/doc-sdk/dist/again.html";
        DocumentView.setHost(reload);
        client.onPageStarted(view, HOST, null);
        // Starting a page inside the SDK path loads nothing, so the last URL is still HOST and not
        // the new host.
        assertEquals(HOST, shadowOf(view).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, request(HOST)));
        for (int i = 0; i < 4; i++) {
            client.onPageStarted(view, "http://localhost:8/elsewhere", null);
        }
        assertEquals(reload, shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://localhost:8/elsewhere")));
        // Four starts and one override off the SDK path use up the reload budget without sending
        // any event.
        assertEquals(1, events.size());
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://localhost:8/elsewhere")));
        client.onPageStarted(view, "http://localhost:8/elsewhere", null);
        // Once the budget is spent, each further leave, whether by override or by page start,
        // sends event 5 instead of reloading.
        assertEquals(Arrays.asList("1:界面加载完成", "5:加载失败,请重试", "5:加载失败,请重试"), events);

        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                fail("an SSL error must not proceed");
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOST));
        // The handler must be cancelled, and proceed fails the test if it is ever called.
        assertTrue(cancelled[0]);
    }

    private static WebResourceRequest request(String url) {
        // Every method of this proxy returns the parsed Uri, so it stands in only for getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void createBoardNeedsInit() {
        try {
            view.createBoard("user");
            fail("createBoard before init must throw");
        } catch (IllegalStateException expected) {
        }
        // A failed createBoard sends no JS at all.
        assertEquals(Arrays.asList(), sent());

        view.init("cid", "{}");
        view.createBoard("user");
        // The options go out as a JSON string, and a board hands passThrough an empty document id.
        assertEquals(Arrays.asList("createBoard(\"cid\",\"{}\")", "passThrough(\"user\",\"\")"), sent());

        view.init("cid", OPTS);
        view.createBoard("user");
        assertEquals(Arrays.asList("createBoard(\"cid\"," + QUOTED_OPTS + ")", "passThrough(\"user\",\"\")"), sent());
        assertEquals(DocumentView.DOC_BOARD, view.getType());
    }

    @Test
    public void createDocumentNeedsInit() {
        try {
            view.createDocument("user", "doc");
            fail("createDocument before init must throw");
        } catch (IllegalStateException expected) {
        }
        assertEquals(Arrays.asList(), sent());

        view.init("cid", OPTS);
        view.createDocument("user", "doc");
        assertEquals(Arrays.asList("createDocument(\"cid\"," + QUOTED_OPTS + ")", "passThrough(\"user\",\"doc\")"), sent());
        assertEquals(DocumentView.DOC_DOCUMENT, view.getType());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fitsTheDocumentIntoTheView() {
        view.init("cid", OPTS);
        view.createDocument("user", "doc");
        sent();

        // At xhdpi (density 2), a 1080 px width is 540 dp. At the 1280x720 aspect ratio the height
        // is 1080*720/1280 = 607.5 px, which becomes a 607 px layout height and 304 in the resize
        // call.
        view.onSizeChanged(1080, 1920, 0, 0);
        assertEquals(Arrays.asList("resize(540,304)"), sent());
        idle();
        assertEquals(1080, view.getLayoutParams().width);
        assertEquals(607, view.getLayoutParams().height);
        idleFor(1000);
        // One second later the same resize is sent once more.
        assertEquals(Arrays.asList("resize(540,304)"), sent());

        view.setSize(0, 202);
        view.setSize(360, -1);
        idleFor(1000);
        // A zero width or a negative height is ignored, so nothing is sent either now or after the
        // delay.
        assertEquals(Arrays.asList(), sent());

        view.onConfigurationChanged(new Configuration());
        // A configuration change hands sizing back to the parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    @Test
    public void watermarkComesBeforeTheDelayedResize() {
        view.init("cid", OPTS);
        view.createDocument("user", "doc");
        view.setWatermark("text");
        sent();
        view.setSize(320, 180);
        // For a document, the resize is sent at once, and the follow-up waits a full second.
        assertEquals(Arrays.asList("resize(320,180)"), sent());
        idleFor(999);
        assertEquals(Arrays.asList(), sent());
        idleFor(1);
        // The follow-up re-sends the stored watermark first and then repeats the resize.
        assertEquals(Arrays.asList("setWatermark(\"text\")", "resize(320,180)"), sent());

        view.createBoard("user");
        sent();
        view.setSize(320, 180);
        idle();
        // For a board, the follow-up runs without any clock advance. The watermark set before
        // createBoard is still kept.
        assertEquals(Arrays.asList("resize(320,180)", "setWatermark(\"text\")", "resize(320,180)"), sent());
    }

    @Test
    public void setDocShowsThePageAndReappliesTheTool() {
        // An empty hash is dropped, so it sends no call and fires no event.
        view.setDoc("", "opts");
        view.setDoc("hash", "opts");
        assertEquals(Arrays.asList("setDoc(\"hash\",\"opts\")"), sent());
        assertEquals(Arrays.asList("2:opts"), events);

        view.setEditable(true);
        view.setDrawType(IDocument.DrawType.RECT);
        sent();
        view.setDoc("hash2", "opts2");
        // After setDoc, the chosen tool is sent again; RECT is sent as confirm(3), and here it
        // goes out twice.
        assertEquals(Arrays.asList("setDoc(\"hash2\",\"opts2\")", "confirm(3)", "confirm(3)"), sent());
        assertEquals(Arrays.asList("2:opts", "2:opts2"), events);
    }

    @Test
    public void playbackCallsAreSentAsTheyAreNamed() {
        view.setAllPageData("[\"a\"]");
        view.setIsVod(true);
        view.vodTime(2.5);
        view.vodData("{}");
        view.vodAllCids();
        view.vodAllWatchStatus();
        assertEquals(Arrays.asList("setAllPageData(\"[\\\"a\\\"]\")", "setIsVod(true)", "vodTime(2.5)",
                "vodData(\"{}\")", "vodAllCids()", "vodAllWatchStatus()"), sent());
    }

    @Test
    public void doodleReplaysTheData() {
        view.doodle("line\u2028two");
        assertEquals(Arrays.asList("setData(\"line\\u2028two\")"), sent());
    }

    private void edit() {
        // 0xFFFF0000 as a signed int is -65536, which is the value the page receives.
        view.setWhiteboardColor(0xFFFF0000);
        view.setAction(IDocument.DrawAction.MODIFY);
        view.setAction(IDocument.DrawAction.DELETE);
        // Going by the expected calls, MODIFY sends confirm(-1), DELETE sends eraser(), ADD sends
        // confirm(1), and CIRCLE sends confirm(4).
        view.setAction(IDocument.DrawAction.ADD);
        view.setDrawType(IDocument.DrawType.CIRCLE);
        view.setDrawOption("#ff0000", 4);
        view.clear();
        view.undo();
        view.redo();
        view.resetUndoManagerData();
        view.gotoStep(7);
    }

    @Test
    public void editingNeedsEditable() {
        view.setMode(IDocument.Mode.WHITEBOARD);
        edit();
        // In whiteboard mode, every editing call is dropped until the view is editable.
        assertEquals(Arrays.asList(), sent());

        view.setEditable(true);
        edit();
        assertEquals(Arrays.asList("editable(true)", "setBackgroundColor('-65536')", "confirm(-1)", "eraser()",
                "confirm(1)", "confirm(4)", "onOptionSettingHandler({\"stroke\":\"#ff0000\",\"strokeWidth\":4})",
                "clear()", "undo()", "redo()", "resetUndoManagerData()", "gotoStep(7)"), sent());

        view.setMode(IDocument.Mode.DOCUMENT);
        view.setWhiteboardColor(0xFFFF0000);
        // Once the view is back in document mode, a whiteboard colour is dropped even while the
        // view is editable.
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void uploadImageSendsTheUrlWhenEditable() {
        view.uploadImage("http://localhost:8/a\".png");
        assertEquals(Arrays.asList(), sent());

        view.setEditable(true);
        sent();
        view.uploadImage("http://localhost:8/a\".png");
        // The URL is JSON-escaped, so slashes become \/ and the quote becomes \".
        assertEquals(Arrays.asList("uploadImage(\"http:\\/\\/localhost:8\\/a\\\".png\")"), sent());
    }

    private void navigate() {
        view.preSlide();
        view.nextSlide();
        view.gotoSlide(3);
        view.preStep();
        view.nextStep();
    }

    @Test
    public void navigationNeedsEditable() {
        navigate();
        assertEquals(Arrays.asList(), sent());

        view.setEditable(true);
        sent();
        navigate();
        // The slide methods map onto the page's calls: preSlide becomes prevPage, nextSlide
        // becomes nextPage, and gotoSlide becomes gotoPage.
        assertEquals(Arrays.asList("prevPage()", "nextPage()", "gotoPage(3)", "prevStep()", "nextStep()"), sent());
    }

    @Test
    public void listenersHearTheBridgeUntilRemovedOrDestroyed() {
        DocumentView.DoodleJS bridge = (DocumentView.DoodleJS) shadowOf(view).getJavascriptInterface("doodlesdk");
        bridge.toServer("back");
        bridge.toServerEvent("event");
        bridge.toServer("");
        bridge.toServerEvent(null);
        idle();
        // toServer reaches listeners as event 6 and toServerEvent as event 4. Empty and null
        // messages are dropped, and delivery is posted to the main looper, so idle is needed
        // first.
        assertEquals(Arrays.asList("6:back", "4:event"), events);

        DocumentView.EventListener second = (what, msg) -> events.add("second " + what);
        view.addListener(second);
        view.removeListener(second);
        bridge.toServer("again");
        idle();
        // A listener that was removed hears nothing, and the remaining listener still hears the
        // bridge.
        assertEquals(Arrays.asList("6:back", "4:event", "6:again"), events);

        view.destroy();
        bridge.toServer("late");
        idle();
        // After destroy, the bridge reaches no listener.
        assertEquals(3, events.size());
    }
}
