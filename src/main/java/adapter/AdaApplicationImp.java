/*
 * An abstract full-screen Activity hosts the game context view and drives it with two
 * maximum-priority threads, one looping updateFrame and one looping paintFrame. If external
 * storage is not mounted at creation, no context or threads are built, and a notice whose only
 * button finishes the activity is shown. Input, video and web overlays are created and changed on
 * the UI thread through handler posts. showView records which overlay gets the back key. viewData
 * carries an overlay's result back to the game: it is cleared when an overlay is requested and
 * handed out once by getViewData. Subclasses supply initMoudle, which runs before the context is
 * built, and getManager.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;

public abstract class AdaApplicationImp extends Activity implements AdaApplication
{

    /**
     * The platform line separator; show turns "\n" in the title into it, and a confirmed input
     * turns it back into "\n".
     */
    private static final String LineBreak = System.getProperty("line.separator");
    /**
     * Stays null when storage was missing, which onPause, onResume and onDestroy test before
     * touching it.
     */
    private AdaContextImp adaContextImp;
    /**
     * The orientation requested at creation; the sensor listener only switches orientation when it
     * is landscape.
     */
    private int baseOri;
    /**
     * The title text, with line breaks converted, that is returned as the result when input is
     * cancelled.
     */
    private String input;
    private GameInputView inputView;
    private int lastOri;
    private FrameLayout layout;
    private PaintThread tPaint;
    private UpdateThread tUpdate;
    /**
     * Pending overlay result: null means nothing yet, "" means a video or web panel closed,
     * otherwise the entered text or a decoded callback URL. Overlays write it on the UI thread and
     * the game reads it through getViewData.
     */
    private String viewData;
    private GameVideoView videoView;
    /**
     * The overlay that currently receives the back key, or null when none is shown.
     */
    private View showView;
    private GameWebView webView;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; overlay changes requested from game threads go through it.
     */
    protected Handler handler;

    public AdaApplicationImp()
    {
        handler = new Handler();
    }

    /**
     * Hook run on the update thread before every updateFrame; empty here so subclasses can
     * override it.
     */
    public void beforeUpdateFrame()
    {
    }

    /**
     * Shown from onCreate when storage is missing. The dialog can't be cancelled, so its single
     * button, which finishes the activity, is the only way out.
     */
    protected void cardNotify()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.content.DialogInterface.OnClickListener onClickListener;
        onClickListener = new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        };
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_card", "string"));
        builder.setPositiveButton(getString("app_info_y", "string"), onClickListener);
        onPause();
        builder.create().show();
    }

    /**
     * Pauses the game before asking. The dialog can't be cancelled, so it ends either in finish or
     * in onResume, which shows the context again and hides the navigation bar.
     */
    protected void exitConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.content.DialogInterface.OnClickListener exitListener, resumeListener;
        exitListener = new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }               
        };

        resumeListener = new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                onResume();
            }
        };
        builder.setCancelable(false);
        builder.setTitle(getString("app_info_exit", "string"));
        builder.setPositiveButton(getString("app_info_y", "string"), exitListener);
        builder.setNegativeButton(getString("app_info_n", "string"), resumeListener);
        onPause();
        builder.create().show();
    }

    public abstract Manager getManager(AdaContext adacontext);

    /**
     * Looks a resource up by name in the app's own package; an unknown name gives identifier 0,
     * and looking that up throws.
     */
    protected String getString(String name, String type)
    {
        return getString(getResources().getIdentifier(name, type, getPackageName()));
    }

    /**
     * Hands each result out once: the field is cleared when read. For example, after a cancelled
     * input the first call returns the title and the next call returns null.
     */
    public String getViewData()
    {
        String str = viewData;
        if (str != null)
        {
            viewData = null;
        }
        return str;
    }

    /**
     * Option 2 closes the input view without writing a result, so viewData keeps whatever it
     * holds.
     */
    public void hideInputView()
    {
        handler.post(new Runnable() {

            public void run()
            {
                inputView.hide(2);
            }
        });
    }
    /**
     * Immersive sticky mode exists only from API 19, so older devices keep their navigation bar.
     * It is called again after overlays close and on resume, because system bars may have come
     * back.
     */
    public void hideNavigationBar()
    {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
    /**
     * The null check covers a video that already closed itself on completion or by a tap.
     */
    public void hideVideoView()
    {
        handler.post(new Runnable() {

            public void run()
            {
                if (videoView != null)
                {
                    videoView.hide();
                    videoView = null;
                    hideNavigationBar();
                }
            }
        });
    }

    public void hideWebView()
    {
        handler.post(new Runnable() {

            public void run()
            {
                if (webView != null)
                {
                    webView.hide();
                    webView = null;
                    hideNavigationBar();
                }
            }
        });
    }

    public abstract void initMoudle();

    /**
     * The default handles no function and reports false; subclasses override it.
     */
    public boolean invokeFunction(String jniName, Object param1, Object param2)
    {
        return false;
    }

    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
    }

    /**
     * requestWindowFeature must run before setContentView, which is why the window is configured
     * first and the layout is set last, after the context view and the input view are added.
     */
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            layout = new FrameLayout(this);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideNavigationBar();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The requested orientation at this point is the one declared for the activity.
            baseOri = getRequestedOrientation();
            lastOri = baseOri;

            OrientationEventListener orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                public void onOrientationChanged(int orientation)
                {
                    // Only acts when the requested orientation at start was landscape. A sensor
                    // angle of 46..135 requests reverse landscape and 226..315 landscape. Other
                    // angles keep the last choice, so 180 changes nothing.
                    if (baseOri != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    {
                        return;
                    }
                    int ori = lastOri;
                    if (orientation > 45 && orientation <= 135)
                    {
                        ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else if (orientation > 225 && orientation <= 315)
                    {
                        ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    if (ori != lastOri)
                    {
                        lastOri = ori;
                        setRequestedOrientation(ori);
                    }
                }
            };
            // Sensor callbacks only start arriving once the listener is enabled.
            orientationEventListener.enable();

            AdaIO.initialize(this);
            // AdaIO is initialized before the subclass module setup and before the context view is
            // built.
            initMoudle();
            adaContextImp = new AdaContextImp(this);
            layout.addView(adaContextImp);
            // Both loops run concurrently at maximum priority; this class does not synchronize
            // them with each other.
            tUpdate = new UpdateThread();
            tUpdate.setPriority(Thread.MAX_PRIORITY);
            tUpdate.start();
            tPaint = new PaintThread();
            tPaint.setPriority(Thread.MAX_PRIORITY);
            tPaint.start();
            // The input view hides itself in its constructor, so it is added hidden on top of the
            // context view.
            inputView = new GameInputView(this);
            layout.addView(inputView);
            setContentView(layout);
        } else
        {
            cardNotify();
            return;
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Without storage no threads or context were built (the notice's button finishes).
        if (adaContextImp != null)
        {
            // Both loops are stopped and joined first, so no thread calls into the context while
            // it is being destroyed.
            tUpdate.exitAndWait();
            tPaint.exitAndWait();
            AdaEAL.destroy();
            adaContextImp.destroy();
        }
        // Ends the process after teardown instead of leaving it for the system.
        System.exit(0);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key goes to whichever overlay view is shown, and with none shown it asks to
        // confirm exit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (showView != null)
            {
                // The overlay decides what back does; the web panel closes and returns false, a
                // video closes only when created with exit set.
                return showView.onKeyDown(keyCode, event);
            } else
            {
                // Consumed here, so back never finishes the activity directly.
                exitConfirm();
                return true;
            }
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onPause()
    {
        super.onPause();
        // Without storage no context was built (cardNotify pauses by hand).
        if (adaContextImp != null) adaContextImp.hideNotify();
    }

    public void onResume()
    {
        super.onResume();
        hideNavigationBar();
        if (adaContextImp != null) adaContextImp.showNotify();
    }

    public void saveScreenshot(String scPath, int w, int h, byte[] colors)
    {
        // RGB_565 keeps only 5, 6 and 5 bits per channel, so the PNG holds reduced colour.
        Bitmap bitmap = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.RGB_565);
        int[] line = new int[w];
        // colors is row-major with 4 bytes per pixel, so it must hold at least w*h*4 bytes; for w
        // = 320 the row offset grows by 1280, and row 2 starts at byte 2560.
        for (int i = 0, off = 0; i < h; i++, off += w * 4)
        {
            // 4 bytes per pixel, the fourth is skipped
            for (int j = 0, n = off; j < w; j++, n++)
            {
                // The three n++ inside the expression plus the loop's n++ advance 4 bytes per
                // pixel. Bytes 0x12, 0x34, 0x56 give 0xff123456: opaque, red 0x12, green 0x34,
                // blue 0x56.
                line[j] = 0xff000000 | (colors[n++] & 0xff) << 16 | (colors[n++] & 0xff) << 8 | colors[n++] & 0xff;
            }
            bitmap.setPixels(line, 0, w, 0, i, w, 1);
        }

        // The capacity is only a sizing hint for the compressed output.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(w * h * 4);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos);
        bitmap.recycle();
        AdaIO.setFileContent(scPath, bos.toByteArray(), false);
    }

    public void showInputView(final String title, final String defInput, final int inputType, final int inputLen)
    {
        // Cleared on the calling thread before posting, so a poller sees null until the overlay
        // writes a new result, not a result left from an earlier overlay.
        viewData = null;
        handler.post(new Runnable() {

            public void run()
            {
                inputView.show(title, defInput, inputType, inputLen);
            }
        });
    }

    /**
     * exit lets the back key or a tap close the video early; without it, only completion ends
     * playback.
     */
    public void showVideoView(final String video, final boolean exit)
    {
        viewData = null;
        handler.post(new Runnable() {

            public void run()
            {
                // A video still on screen is removed before the new one is added.
                if (videoView != null)
                {
                    videoView.hide();
                }
                videoView = new GameVideoView(AdaApplicationImp.this, exit);
                // The video fills the frame layout.
                videoView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
                layout.addView(videoView);
                videoView.show(video);
            }
        });
    }

    /**
     * data holds the panel size as "width,height" in pixels, parsed by the web panel's
     * constructor.
     */
    public void showWebView(final String url, final String data)
    {
        viewData = null;
        handler.post(new Runnable() {

            public void run()
            {
                if (webView != null)
                {
                    webView.hide();
                }
                webView = new GameWebView(AdaApplicationImp.this, url, data);
                layout.addView(webView);
                webView.show();
            }
        });
    }

    /**
     * Plays a video file over the game, hiding the context view while it plays and restoring it on
     * close. Completion, or back or a tap when exit is set, closes it.
     */
    class GameVideoView extends VideoView
        implements android.media.MediaPlayer.OnCompletionListener
    {

        private boolean exit;

        public void hide()
        {
            // An empty string tells a poller the video has closed. The context view is made
            // visible again and the overlay is released, so a later show does not hide it again.
            viewData = "";
            videoView = null;
            adaContextImp.setVisibility(View.VISIBLE);
            showView = null;
            layout.removeView(this);
        }

        public void onCompletion(MediaPlayer mediaplayer)
        {
            hide();
        }

        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && exit)
            {
                hide();
                return true;
            } else
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN && exit)
            {
                hide();
                return true;
            } else
            {
                return super.onTouchEvent(event);
            }
        }

        /**
         * Once copied, the file is reused by later calls because the copy only happens when it is
         * missing.
         */
        public void show(String video)
        {
            // copy the video out of the resources so it can be played from a file path
            if (!AdaIO.fileIsExist(video))
            {
                try
                {
                    DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(video));
                    // The buffer is sized from available(), and readFully fills it completely.
                    byte bytes[] = new byte[dis.available()];
                    dis.readFully(bytes);
                    dis.close();
                    AdaIO.setFileContent(video, bytes, false);
                }
                catch (Exception e)
                {
                    System.err.println("Don't find video " + video);
                    // Closing on failure still writes "" to viewData, so a game waiting for the
                    // video to end is not left waiting.
                    hide();
                    return;
                }
            }
            // The context view is gone only while a video plays; hide makes it visible again.
            adaContextImp.setVisibility(View.GONE);
            showView = this;
            setVisibility(View.VISIBLE);
            // The name is resolved against AdaIO's base directory, which is where the copy was
            // written.
            setVideoPath((new StringBuilder()).append(AdaIO.getBaseDirectory()).append(video).toString());
            start();
        }

        public GameVideoView(Context context, boolean exit)
        {
            super(context);
            this.exit = exit;
            setFocusableInTouchMode(true);
            setFocusable(true);
            // Starts hidden; show makes it visible only after the file is ready.
            setVisibility(View.GONE);
            setOnCompletionListener(this);
        }
    }

    /**
     * A fixed-size panel centred over the game, holding a WebView with JavaScript enabled inside a
     * scroll view. Navigating to a "gscallback:" URL passes that URL back to the game through
     * viewData.
     */
    class GameWebView extends LinearLayout
    {

        private String url;
        private ScrollView sv;
        private WebView wv;

        public void hide()
        {
            // The WebView is destroyed last, after the overlay has been detached and released.
            viewData = "";
            webView = null;
            layout.removeView(this);
            showView = null;
            wv.destroy();
        }

        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            switch (keyCode)
            {
            default:
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_BACK:
                hide();
                // The panel is closed, but false tells the caller the key was not consumed.
                return false;
            }
        }

        public void show()
        {
            // Registered as showView before loading, so back closes the panel even while the page
            // loads.
            showView = this;
            wv.loadUrl(url);
        }

        public GameWebView(Context context, String url, String data)
        {
            super(context);
            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(Color.TRANSPARENT);
            this.url = url;
            // data is "width,height"
            String p[] = data.split(",");
            // A value without a comma throws ArrayIndexOutOfBoundsException and a non-number
            // throws NumberFormatException; "480,320" gives a 480 by 320 pixel panel.
            setLayoutParams(new android.widget.FrameLayout.LayoutParams(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Gravity.CENTER));
            setOrientation(LinearLayout.VERTICAL);
            LinearLayout vll = new LinearLayout(AdaApplicationImp.this);
            vll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            vll.setOrientation(LinearLayout.VERTICAL);
            sv = new ScrollView(AdaApplicationImp.this);
            sv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            sv.addView(vll);
            addView(sv);
            wv = new WebView(AdaApplicationImp.this);
            wv.getSettings().setJavaScriptEnabled(true);
            vll.addView(wv);
            wv.setWebViewClient(new WebViewClient() {

                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // Each new page starts scrolled to the top of the outer scroll view.
                    sv.scrollTo(0, 0);
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // The full URL, scheme included, is percent-decoded, so "gscallback:a%20b"
                    // becomes "gscallback:a b". The panel stays open; a decode failure leaves
                    // viewData unchanged, and true stops the WebView from loading the custom
                    // scheme.
                    if (url.startsWith("gscallback:"))
                    {
                        try
                        {
                            viewData = URLDecoder.decode(url, "UTF-8");
                        }
                        catch (Exception ex) { }
                        return true;
                    } else
                    {
                        return false;
                    }
                }

            });
        }
    }

    /**
     * A strip with an edit field and confirm and cancel buttons. Confirm stores the edited text in
     * viewData, cancel stores the title text, and back is caught before the soft keyboard can take
     * it.
     */
    class GameInputView extends LinearLayout
        implements android.widget.TextView.OnEditorActionListener
    {

        private int length;
        private InputMethodManager imm;
        private EditText et;
        private Button okButton;
        private Button cancelButton;

        public boolean dispatchKeyEventPreIme(KeyEvent event)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                // Back cancels, just like the cancel button.
                hide(1);
                return true;
            } else
            {
                return super.dispatchKeyEventPreIme(event);
            }
        }

        /**
         * opt 0 confirms and stores the edited text, 1 cancels and stores the saved title, and any
         * other value closes without a result. The navigation bar is hidden again even when the
         * view is not shown, but the rest runs only when this view is showView, so repeated hides
         * do nothing.
         */
        public void hide(int opt)
        {
            hideNavigationBar();
            if (showView != this)
            {
                return;
            }
            switch (opt)
            {
            case 0:
                String c = et.getText().toString();
                // Line separators in the edited text become "\n" before the game sees them.
                viewData = c != null ? c.replaceAll(LineBreak, "\n") : input;
                break;

            case 1:
                viewData = input;
                break;
            }
            showView = null;
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            setVisibility(View.GONE);
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // The IME done action commits the text like the confirm button.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                hide(0);
            }
            // Every editor action is reported as handled, but only done closes the view.
            return true;
        }

        public void show(String title, String defInput, int inputType, int inputLen)
        {
            // A second request while shown is ignored, so it doesn't reset text the user is
            // typing.
            if (showView == this)
            {
                return;
            }
            showView = this;
            setVisibility(View.VISIBLE);
            // A length of zero or less means no limit.
            if (inputLen < 1)
            {
                inputLen = Integer.MAX_VALUE;
            }
            input = title.replaceAll("\n", LineBreak);
            length = inputLen;
            // The title becomes the editable starting text, while defInput is only shown as a hint
            // while the field is empty.
            et.setText(title);
            et.setHint(defInput);
            // Type 0 is single-line text, 1 multi-line, and 2 a single-line password; any other
            // value keeps the settings from the previous request.
            switch (inputType)
            {
            case 0:
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setSingleLine(true);
                break;

            case 1:
                et.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                et.setSingleLine(false);
                break;

            case 2:
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et.setSingleLine(true);
                break;
            }
            et.requestFocus();
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // SHOW_FORCED opens the soft keyboard even without a touch on the field.
            imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        }

        public GameInputView(Context context)
        {
            super(context);
            imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // hide returns early unless this view is showView, so setting it here lets the hide(2)
            // below make the view gone and reset showView to null.
            showView = this;
            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            setLayoutParams(params);
            setOrientation(LinearLayout.VERTICAL);
            hide(2);
            LinearLayout row = new LinearLayout(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = 10;
            params.topMargin = 10;
            row.setLayoutParams(params);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);
            LinearLayout editPane = new LinearLayout(AdaApplicationImp.this);
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Both panes are MATCH_PARENT wide, so LinearLayout shares out a negative remainder by
            // weight: the edit pane gets about 1 - 2/10 = 8/10 of the row and the buttons about
            // 2/10.
            paneParams.weight = 2.0F;
            editPane.setLayoutParams(paneParams);
            row.addView(editPane);
            LinearLayout buttonPane = new LinearLayout(AdaApplicationImp.this);
            paneParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            paneParams.weight = 8F;
            buttonPane.setLayoutParams(paneParams);
            buttonPane.setOrientation(LinearLayout.VERTICAL);
            row.addView(buttonPane);
            et = new EditText(AdaApplicationImp.this);
            et.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            editPane.addView(et);
            et.setOnEditorActionListener(this);
            okButton = new Button(AdaApplicationImp.this);
            okButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            okButton.setText(getString("app_info_y", "string"));
            buttonPane.addView(okButton);
            cancelButton = new Button(AdaApplicationImp.this);
            cancelButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            cancelButton.setText(getString("app_info_e", "string"));
            buttonPane.addView(cancelButton);
            // Limits the weighted length of the field to the length given to show.
            et.setFilters(new InputFilter[] {
                new InputFilter() {
                    // characters above 0xff count twice
                    private int count(CharSequence cs) 
                    {
                        int v = 0;
                        for (int k = 0; k < cs.length(); k++)
                        {
                            v += cs.charAt(k) > 255 ? 2 : 1;
                        }
                        return v;
                    }
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
                    {
                        // The inserted part of source and dest without the range being replaced
                        // are counted. An insertion that would go over the limit is dropped whole.
                        // For example, with a limit of 10, dest "abcd" (4) plus three characters
                        // above 0xff (6) gives 10 and is accepted, but one more character is
                        // rejected.
                        return count(source.subSequence(start, end)) + count(dest) - count(dest.subSequence(dstart, dend)) <= length ? source : "";
                    }
                }
            });
            okButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    // Confirm stores the edited text as the result.
                    hide(0);
                }
            });
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    // Cancel stores the saved title as the result.
                    hide(1);
                }
            });
        }
    }

    /**
     * Calls paintFrame in a tight loop until exitAndWait clears the flag.
     */
    class PaintThread extends Thread
    {

        /**
         * volatile so that clearing it on the UI thread is seen by the loop.
         */
        private volatile boolean running;

        public void exitAndWait()
        {
            try
            {
                running = false;
                join();
            } catch (Exception exception)
            {
                // If the wait is interrupted, it returns without the thread having finished.
                return;
            }
        }

        public void run()
        {
            while (running) 
                adaContextImp.paintFrame();
        }

        public PaintThread()
        {
            running = true;
        }
    }

    /**
     * Calls beforeUpdateFrame and then updateFrame in a tight loop until exitAndWait clears the
     * flag.
     */
    class UpdateThread extends Thread
    {

        /**
         * volatile so that clearing it on the UI thread is seen by the loop.
         */
        private volatile boolean running;

        public void exitAndWait()
        {
            try
            {
                running = false;
                join();
            } catch (Exception exception)
            {
                // If the wait is interrupted, it returns without the thread having finished.
                return;
            }
        }

        public void run()
        {
            while (running) 
            {
                beforeUpdateFrame();
                adaContextImp.updateFrame();
            }			
        }

        public UpdateThread()
        {
            running = true;
        }
    }
}
