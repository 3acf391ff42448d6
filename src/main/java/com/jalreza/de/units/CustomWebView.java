/*
 * A WebView that can act as a tap-to-close surface and that routes web and mail links out of the
 * view. When closing on touch is on, a confirmed single tap clicks an optional button and
 * dismisses an optional parent dialog; both are wired in through setters after construction. Its
 * WebViewClient sends http, https and mailto links to other activities, lets the WebView load
 * every other scheme itself, and records when a page has finished.
 */
package com.jalreza.de.units;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class CustomWebView extends WebView {
    /**
     * Set by onPageFinished and not reset by any member of this class, so it stays true after the
     * first completed load.
     */
    private boolean pageFinished = false;
    private boolean closeOnTouch = true;
    private Dialog parentDialog;
    private GestureDetector gestureDetector;
    private Button button;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // With closing turned off, the tap is reported as not handled and nothing is
                // clicked or dismissed.
                if (!CustomWebView.this.closeOnTouch) {
                    return false;
                }
                // Button and dialog are each optional; the button's click listener runs before
                // dismiss() is called.
                if (CustomWebView.this.button != null) {
                    CustomWebView.this.button.performClick();
                }
                if (CustomWebView.this.parentDialog != null) {
                    CustomWebView.this.parentDialog.dismiss();
                }
                return true;
            }
        });
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return uri != null && handleUrl(view, uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return uri != null && handleUrl(view, uri);
            }

            // Returning true keeps the WebView from loading the link; returning false, as for file
            // or about URLs, lets it load in place.
            private boolean handleUrl(WebView view, Uri uri) {
                String scheme = uri.getScheme();
                if (scheme.equals("http") || scheme.equals("https")) {
                    Context context = view.getContext();
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    context.startActivity(intent);
                    return true;
                } else if (scheme.equals("mailto")) {
                    Intent intent = new Intent("android.intent.action.SENDTO", uri);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No mail app is installed; the link does nothing.
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CustomWebView.this.pageFinished = true;
            }
        });
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public void setParentDialog(Dialog parent) {
        this.parentDialog = parent;
    }

    public void setCloseOnTouch(boolean close) {
        this.closeOnTouch = close;
    }

    /**
     * The asset base URL makes relative links and images in the HTML resolve against the app's
     * assets folder.
     */
    public void loadHtml(String html) {
        this.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    public boolean isPageFinished() {
        return this.pageFinished;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector first; WebView's own handling runs only when
        // the detector reports the event unhandled.
        return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
