/*
 * A WebView that hosts a remote JavaScript document and whiteboard page and drives it by sending
 * it JavaScript call strings. Construction enables JavaScript, registers a bridge object, installs
 * the page clients and starts loading the page. Callers then call init with an id and an options
 * JSON, and after that createBoard or createDocument. Once created, the drawing and paging methods
 * forward to page functions. Size changes fit the view to the document's aspect ratio taken from
 * the options, then push the size to the page in dp. Events from the page bridge and from page
 * loading reach registered listeners through notifyListener.
 */
package com.pelvador.document;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvador.logmanager.VLog;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentView extends WebView implements IDocument{
    private final static String TAG = "DocumentView";

    /**
     * Shared by every instance. It is read at construction and again on each retry reload, so
     * setHost changes what later loads use.
     */
    private static String HOST = "https://static.vhallyun.com/jssdk/doc-sdk/dist/1.4.6/mobile.html";
    /**
     * 页面初始化完成广播
     */
    public static final int EVENT_PAGE_LOADED = 0x01;
    /**
     * 文档已展示
     */
    public static final int EVENT_DOC_LOADED = 0x02;
    /**
     * 只通知
     */
    public static final int EVENT_DOODLE = 0x04;
    /**
     * 页面加载失败
     */
    public static final int EVENT_LOADED_FAILED = 0x05;
    /**
     * 通知服务器的事件
     */
    public static final int EVENT_DOODLE_BACK = 0x06;

    /**
     * 文档大小
     */
    private int mWidth = 0;
    /**
     * Together with mWidth, this is the fitted pixel size computed in onSizeChanged. Both stay 0
     * until the first positive size change, so create calls made before then pass 0 to setSize,
     * which ignores it.
     */
    private int mHeight = 0;
    /**
     * The document's native size, taken from basic.width and basic.height of the init options.
     * optDouble yields NaN when a key is missing, and onSizeChanged uses only the ratio of the two
     * values.
     */
    private double initWidth = 0;
    private double initHeight = 0;

    /**
     * Name of the global object under which the page can reach DoodleJS.
     */
    private static final String JSNAME = "doodlesdk";

    /**
     * 涂鸦编辑对象
     */
    private Mode mMode = Mode.DOCUMENT;
    /**
     * 正在编辑的类型
     */
    private DrawType mType = DrawType.PATH;
    /**
     * The last requested action; setDoc sends it again, together with mType, after a new document
     * is set.
     */
    private DrawAction mAction = DrawAction.ADD;
    /**
     * 当前文档是否可编辑
     */
    private boolean mEditable = false;
    /**
     * 当前文档的缓存策略
     */
    private boolean mCacheable = false;
    /**
     * Used only to read the display density in px2dp.
     */
    private Context mContext;

    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyListener is iterating.
     * As a set, it ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet<EventListener> listeners;

    /**
     * webview 加载是否完成
     */
    private boolean mReady = false;

    /**
     * Becomes true on the first onPageFinished and is never reset to false.
     */
    public boolean isReady() {
        return mReady;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    /**
     * One retry budget, shared by onPageStarted and shouldOverrideUrlLoading. Once it reaches 0,
     * each further off-path load reports EVENT_LOADED_FAILED, and the budget is never restored.
     */
    private int mRetryTimes = 5;

    public static String backgroundColor = "#ffffff";

    /**
     * 文档id
     */
    private String cid="";
    private String docId="";
    private String opts = "";
    /**
     * Set by createBoard or createDocument. isDocument reads it to choose the delay in setSize.
     */
    private String type=DOC_DOCUMENT;


    /**
     * 设置文档页面地址
     * @param host 页面地址
     */
    public static void setHost(String host){
        // A null or empty host is ignored and the current address stays.
        if(!TextUtils.isEmpty(host)) {
            HOST = host;
        }
    }

    public int getmWidth() {
        return mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public double getInitHeight() {
        return initHeight;
    }

    public double getInitWidth() {
        return initWidth;
    }

    /**
     * Only this constructor sets MATCH_PARENT layout parameters itself; the attribute constructors
     * use the parameters given by inflation.
     */
    public DocumentView(Context context) {
        super(context);
        listeners = new CopyOnWriteArraySet<>();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        initConfig(context);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listeners = new CopyOnWriteArraySet<>();
        initConfig(context);
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        listeners = new CopyOnWriteArraySet<>();
        initConfig(context);
    }

    private void initConfig(Context context) {
        // Created without a Looper, so it binds to the constructing thread's looper. setSize and
        // onSizeChanged post through it.
        handler = new Handler();
        mContext = context;
        mSettings = this.getSettings();
        mSettings.setJavaScriptEnabled(true);
        // Removes these names from the page's JavaScript globals before any page loads.
        this.removeJavascriptInterface("searchBoxJavaBridge_");
        this.removeJavascriptInterface("accessibility");
        this.removeJavascriptInterface("accessibilityTraversal");

        mSettings.setAllowFileAccess(true);
        mSettings.setBlockNetworkImage(false);
        // With no cache, every load of the page fetches it from the network.
        mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // The bridge is registered before loadUrl so that the page can see it when it first runs.
        this.addJavascriptInterface(new DoodleJS(), JSNAME);
        this.setWebViewClient(new MyWebViewClient());
        this.setWebChromeClient(new MyWebChromeClient());
        this.loadUrl(HOST);

    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets to MATCH_PARENT so the next onSizeChanged measures the full available area and
        // refits. Without this, the previously fitted size would stick after a rotation.
        getLayoutParams().width =ViewGroup.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(getLayoutParams());
    }


    /**
     * Only stores and parses the values; nothing is sent to the page until createBoard or
     * createDocument is called.
     */
    public void init(final String cid, final String opts){
        this.cid = cid;
        this.opts = opts;
        computeScaling(opts);
    }

    public void createBoard(String userId){

        // cid starts as "", so the null check passes when init was never called. The empty opts
        // check is what catches that case.
        if(cid == null || TextUtils.isEmpty(opts)){
            throw new IllegalStateException("please init document first !");
        }
        type = DOC_BOARD;
        // Each argument goes through jsString, so it arrives in the page as a quoted string
        // literal.
        executeJS("createBoard("+jsString(cid)+","+jsString(opts)+")");
        executeJS("passThrough("+jsString(userId)+","+jsString(docId)+")");
        // Sends the current fitted size in dp. Before any size change this is 0x0, and setSize
        // drops it.
        setSize(px2dp(mContext,mWidth),px2dp(mContext,mHeight));
    }
    public void createDocument(String userId, String docId){
        // docId is stored before the guard, so a call that then throws still replaces it.
        this.docId = docId;
        if(cid == null || TextUtils.isEmpty(opts)){
            throw new IllegalStateException("please document init first !");
        }
        type = DOC_DOCUMENT;
        executeJS("createDocument("+jsString(cid)+","+jsString(opts)+")");
       VLog.d("Watermark","createDocument('"+cid+"','"+opts+"')");
        executeJS("passThrough("+jsString(userId)+","+jsString(docId)+")");
        setSize(px2dp(mContext,mWidth),px2dp(mContext,mHeight));
    }

    private String mWatermark = "";

    public void setWatermark(String watermark) {
        this.mWatermark = watermark;
    }

    /** 当前展示的类型 */
    public static final String DOC_BOARD = "board";
    public static final String DOC_DOCUMENT = "document";

    private boolean isDocument() {
        return type == DOC_DOCUMENT;
    }

    /**
     * Only reads basic.width and basic.height. Malformed JSON or a missing basic object is only
     * logged, and the previous initWidth and initHeight stay.
     */
    private void computeScaling (String opts){
        try {
            JSONObject obj = new JSONObject(opts);
            JSONObject basic = obj.getJSONObject("basic");
            initWidth = basic.optDouble("width");
            initHeight = basic.optDouble("height");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * This and the following playback methods forward straight to the page with no editable check.
     * Strings are quoted, while booleans and numbers are concatenated as Java prints them, for
     * example vodTime(12.5).
     */
    public void setAllPageData(String jsonArray){
        executeJS("setAllPageData("+jsString(jsonArray)+")");
    }
    public void setIsVod(boolean isVod){
        executeJS("setIsVod("+isVod+")");
    }
    public void vodTime(double time){
        executeJS("vodTime("+time+")");
    }
    public void vodData(String json){
        executeJS("vodData("+jsString(json)+")");
    }
    public void vodAllCids(){
        executeJS("vodAllCids()");
    }
    public void vodAllWatchStatus() {
        executeJS("vodAllWatchStatus()");
    }
    /**
     * The flag gates most drawing and paging methods on this side and is also sent to the page.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
        executeJS("editable("+mEditable+")");
    }

    /**
     * Does nothing, so mCacheable stays false.
     */
    @Deprecated
    public void setCacheable(boolean cacheable) {
    }


    private WebSettings mSettings;
    @Override
    public void setSize(final int width, final int height) {
        // Non-positive sizes are dropped, which also covers the 0x0 size present before the first
        // layout.
        if( width <=0 || height <= 0 ){
            return;
        }
        executeJS("resize("+width+","+height+")");

        // The size is sent now and again after 1000 ms for a document, or on the next loop turn
        // for a board. The watermark goes out only with the delayed call, and only when it is
        // non-empty.
        long time = isDocument()?1000:0;
        // The handler is null after destroy, so from then on only the immediate resize runs.
        if(null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(mWatermark)) {
                        executeJS("setWatermark(" + jsString(mWatermark) + ")");
                        VLog.d("Watermark","setWatermark('" + mWatermark + "')");
                    }
                    executeJS("resize("+width+","+height+")");
                    VLog.d("Watermark","resize("+width+","+height+")");
                }
            },time);
        }
    }

    @Override
    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public void setWhiteboardColor(int color) {
        // Both editable and WHITEBOARD mode are required. mMode starts as DOCUMENT, so
        // setMode(WHITEBOARD) must come first.
        if(!mEditable)return;
        if(mMode != Mode.WHITEBOARD)return;
        executeJS("setBackgroundColor('"+color+"')");
    }

    @Override
    public void setAction(DrawAction action) {
        if(!mEditable)return;
        mAction = action;
        // ADD sends the current draw type's code, for example RECT gives confirm(3). MODIFY sends
        // confirm(-1) and DELETE switches to the eraser.
        switch (mAction){
            case ADD:
                executeJS("confirm("+mType.getCode()+")");
                break;
            case MODIFY:
                executeJS("confirm(-1)");
                break;
            case DELETE:
                executeJS("eraser()");
                break;
        }
    }

    @Override
    public void setDrawType(DrawType type) {
        // When not editable, mType is left unchanged as well, so a later setAction(ADD) still uses
        // the old type.
        if(!mEditable)return;
        mType = type;
        executeJS("confirm("+type.getCode()+")");
    }

    @Override
    public void setDrawOption(String color, int size) {
        // Sent as an object literal, for example {"stroke":"#ff0000","strokeWidth":4}.
        if(!mEditable)return;
        try {
            JSONObject object = new JSONObject();
            object.put("stroke",color);
            object.put("strokeWidth",size);
            executeJS("onOptionSettingHandler("+object.toString()+")");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void clear() {
        if(!mEditable)return;
        executeJS("clear()");
    }

    @Override
    public void uploadImage(String imgurl) {
        if(!mEditable)return;
        executeJS("uploadImage("+jsString(imgurl)+")");
    }

    @Override
    public void doodle(String json) {
        executeJS("setData("+jsString(json)+")");
    }

    @Override
    public void setDoc(String hash,String opts) {
        // An empty hash sends nothing and fires no event.
        if(TextUtils.isEmpty(hash)) return;

        executeJS("setDoc(" + jsString(hash) + "," + jsString(opts) + ")");
        VLog.d("Watermark","setDoc('" + hash + "','" + opts + "')");
        // Sends the saved action and type again for the new document; both calls do nothing when
        // not editable.
        setAction(mAction);
        setDrawType(mType);

        // Listeners are notified right after the call is sent, not when the page confirms the
        // document was shown.
        notifyListener(EVENT_DOC_LOADED,opts);
    }

    @Override
    public void preSlide() {
        if(!mEditable)return;
        executeJS("prevPage()");
    }

    @Override
    public void nextSlide() {
        if(!mEditable)return;
        executeJS("nextPage()");
    }

    @Override
    public void gotoSlide(int page) {
        if(!mEditable)return;
        executeJS("gotoPage("+page+")");
    }

    @Override
    public void preStep() {
        if(!mEditable)return;
        executeJS("prevStep()");
    }

    @Override
    public void nextStep() {
        if(!mEditable)return;
        executeJS("nextStep()");
    }

    @Override
    public void undo() {
        if(!mEditable)return;
        executeJS("undo()");
    }

    @Override
    public void redo() {
        if(!mEditable)return;
        executeJS("redo()");
    }

    @Override
    public void resetUndoManagerData() {
        if(!mEditable)return;
        executeJS("resetUndoManagerData()");
    }

    @Override
    public void gotoStep(int step) {
        if(!mEditable)return;
        executeJS("gotoStep("+step+")");
    }

    /**
     * JSON quoting yields a double-quoted literal with quotes, backslashes and control characters
     * escaped, so a"b becomes "a\"b". U+2028 and U+2029 are escaped separately because JSON allows
     * them raw in strings. A null value becomes the text null, inside quotes.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void executeJS(String code){
        String url = "javascript:"+code;
        VLog.d(TAG,url);
        evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    /**
     * WebView calls these methods on a background thread, so each one posts to the UI thread
     * before notifying. Empty or null data is dropped.
     */
    class DoodleJS{

        @JavascriptInterface
        public void toServer(final String data){
            if(!TextUtils.isEmpty(data)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(EVENT_DOODLE_BACK, data);
                    }
                });
            }
        }

        @JavascriptInterface
        public void toServerEvent(final String data) {
            if(!TextUtils.isEmpty(data)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(EVENT_DOODLE, data);
                    }
                });
            }
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
                error) {
            super.onReceivedError(view, request, error);
            // Only logged; listeners get no failure event for this.
            VLog.e(TAG,"onReceivedError: ");
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            VLog.d(TAG, "onReceivedSslError: " + error.toString());
            // Continues past a certificate error only when ignoreSSLWarning is set; otherwise the
            // load is cancelled.
            if(null != handler){
                if (ignoreSSLWarning)
                    handler.proceed();
                else
                    handler.cancel();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A page whose URL lacks the SDK path is replaced by a reload of HOST. With the
            // starting budget of 5, the sixth such start reports failure instead.
            if(!url.contains("/jssdk/doc-sdk/dist/")){
                if(mRetryTimes > 0) {
                    view.loadUrl(HOST);
                    mRetryTimes--;
                }else {
                    notifyListener(EVENT_LOADED_FAILED,"加载失败,请重试");
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, including off-path pages, so EVENT_PAGE_LOADED can
            // fire more than once.
            mReady = true;
            notifyListener(EVENT_PAGE_LOADED,"界面加载完成");
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // url stays null below LOLLIPOP, so the request falls through to the default handling.
            String url = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            }

            if(!TextUtils.isEmpty(url) && !url.contains("/jssdk/doc-sdk/dist/")) {
                if(mRetryTimes > 0) {
                    view.loadUrl(HOST);
                    mRetryTimes--;
                }else {
                    notifyListener(EVENT_LOADED_FAILED,"加载失败,请重试");
                }
                // Returning true stops WebView from loading the requested URL itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    class MyWebChromeClient extends WebChromeClient{
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only ERROR-level console messages are logged.
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    VLog.d(TAG,"onConsoleMessageError: "+consoleMessage.message()+" level=" +consoleMessage.messageLevel());
                    break;
                default:
                    break;
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Set to null in destroy; delayed work in setSize and onSizeChanged checks for this.
     */
    private Handler handler;
    /**
     * SSL 证书错误时是否继续加载
     */
    private boolean ignoreSSLWarning = false;
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The posted layout update below triggers another call with exactly the fitted size, and
        // this early return ends that cycle.
        if(w == mWidth && h == mHeight)return;
        if (w > 0 && h > 0) {

            // Example: a 1080x1920 view and a 1280x720 document give 0.5625 < 1.778, so width 1080
            // and height 1080*720/1280 = 607. If init has not run, 0/0 is NaN, both comparisons
            // are false, and the full view size is used.
            float sizeRatio = 1.f * w / h;
            double docRatio = initWidth / initHeight;
            if(sizeRatio > docRatio){
                mHeight = h;
                mWidth = (int) (mHeight * initWidth / initHeight);
            }else if(sizeRatio < docRatio){
                mWidth = w;
                mHeight = (int) (mWidth * initHeight / initWidth);
            }else {
                mWidth = w;
                mHeight = h;
            }

            // At density 3, 1080x607 px becomes resize(360,202).
            setSize(px2dp(mContext,mWidth),px2dp(mContext,mHeight));

            // 重新设置WebView 的布局
            if(null != handler){
                // The layout change is posted, not applied here, because layout parameters should
                // not change while a size change is being delivered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getLayoutParams().width = mWidth;
                        getLayoutParams().height = mHeight;
                        setLayoutParams(getLayoutParams());
                    }
                });
            }
        }
    }

    /**
     * Rounds to the nearest dp: 607 px at density 3 gives 607/3 + 0.5 = 202.8, which truncates to
     * 202.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * 将监听添加到DocumentView
     * @param listener
     */
    public void addListener(final EventListener listener){
        if(null != listeners){
            listeners.add(listener);
        }
    }
    /**
     * 将监听从DocumentView中移除
     * @param listener
     */
    public void removeListener(final EventListener listener){
        if(null != listeners){
            listeners.remove(listener);
        }
    }
    /**
     * 通知所有监听
     * @param eventType 消息类型(EVENT_PAGE_LOADED/EVENT_DOC_LOADED/EVENT_DOODLE/EVENT_LOADED_FAILED/EVENT_DOODLE_BACK)
     */
    public void notifyListener(int eventType,String message){
        // Runs on the caller's thread. Bridge events arrive via post, and page load callbacks
        // arrive on the UI thread.
        for(final EventListener listener :listeners ){
            listener.onEvent(eventType, message);
        }
    }

    public interface EventListener {
        /**
         * what is one of the EVENT_ constants above, and msg is page data or a status text.
         */
        void onEvent(int what, String msg);
    }

    public String getCid() {
        return cid;
    }
    public String getType() {
        return type;
    }
    public String getDocId() {
        return docId;
    }
    @Override
    public void destroy() {
        if(null != listeners) {
            // Clearing first means callbacks after destroy reach no listener. Runnables already
            // posted are not removed.
            listeners.clear();
        }
        if(null != handler ){
            handler=null;
        }
        super.destroy();
    }
}
