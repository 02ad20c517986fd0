/*
 * Builds a three-page tutorial in a full-screen AlertDialog anchored to the bottom, whose WebView
 * loads HTML pages either from packaged assets or from res/raw. createTutorialDialog inflates the
 * layout, picks the page source from the default locale, wires the Next, Back, language and
 * back-key handlers, and returns the dialog without showing it. Each handler moves the static
 * pageIndex and then calls loadPage, which turns that index and the static useAssets flag into a
 * file URL. Because both fields are static, every call to createTutorialDialog resets them, and
 * two open dialogs would share them.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.lansator.litesub.R;

import java.util.Locale;

public class TutorialDialog {

    /**
     * Current page, 1 to 3 while browsing; Next on page 3 raises it to 4 just before the dialog is
     * dismissed.
     */
    private static int pageIndex;
    // true: bundled English pages from assets, false: localized pages from res/raw
    private static boolean useAssets = true;

    /**
     * When dismissible is false, setCancelable(false) stops outside touches from closing the
     * dialog, and the back key on page 1 does nothing, so Next on the last page is the only way
     * out.
     */
    public static AlertDialog createTutorialDialog(final Activity activity, final boolean dismissible) {

        // Reset because the static index keeps its value from any earlier dialog.
        pageIndex = 1;

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.tutorial_layout, null);

        final Button buttonBack = (Button)layout.findViewById(R.id.buttonBack);
        final Button buttonNext = (Button)layout.findViewById(R.id.buttonNext);
        final Button buttonEnglish = (Button)layout.findViewById(R.id.buttonEnglish);
        final WebView webView = (WebView)layout.findViewById(R.id.webView_tutorial);

        // Page 1 has no earlier page to go back to.
        buttonBack.setVisibility(View.INVISIBLE);

        Locale locale = Locale.getDefault();

        // On a certificate error the load waits for the user's answer: yes calls proceed, while no
        // or releasing the back key calls cancel.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog
                        .Builder(activity);
                builder.setMessage("Is it OK to open this page?");
                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_UP)
                                && (keyCode == KeyEvent.KEYCODE_BACK)) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        useAssets = false;

        // English locales read the asset pages and need no language toggle; any other language
        // starts on the res/raw pages and shows the toggle.
        if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            buttonEnglish.setVisibility(View.GONE);
            useAssets = true;
        } else {
            buttonEnglish.setVisibility(View.VISIBLE);
        }

        // Must come after the flag is set above, because loadPage reads useAssets.
        loadPage(webView, 1);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setCancelable(false);
        // Returning true for every key consumes all key events here, so the back key only does
        // what this listener decides.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // On page 1 back closes the dialog only if it is dismissible; otherwise the
                    // key is swallowed.
                    if (pageIndex < 2) {
                        if (dismissible) {
                            dialog.dismiss();
                        }
                    } else {
                        pageIndex--;
                        // Example: on page 3, back drops pageIndex to 2, reloads page 2 and
                        // restores the Next label that page 3 replaced.
                        switch (pageIndex) {
                            case 1:
                                buttonBack.setVisibility(View.VISIBLE);
                                loadPage(webView, 1);
                                buttonBack.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                loadPage(webView, 2);
                                buttonNext.setText(R.string.next);
                                break;
                        }
                    }
                }

                return true;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // When the dialog is shown, the window's current attributes are copied and only width and
        // height are changed to fill the screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
            }
        });


        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from page 3 pageIndex becomes 4, matches no page case and falls to
                // default, which closes the dialog.
                pageIndex++;

                switch (pageIndex) {
                    case 2:
                        buttonBack.setVisibility(View.VISIBLE);
                        loadPage(webView, 2);
                        break;
                    case 3:
                        loadPage(webView, 3);
                        // On the last page Next is relabelled so it acts as the close button.
                        buttonNext.setText(R.string.sidelauncher_app_current_tasks_close);
                        break;
                    default:

                        // A non-dismissible dialog shows a toast and posts the dismiss to the
                        // current thread's looper, so it runs after this click handler returns.
                        if (!dismissible) {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.preparation), Toast.LENGTH_SHORT).show();
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is invisible on page 1 and so receives no clicks there, which keeps
                // the index at 1 or above.
                pageIndex--;
                switch (pageIndex) {
                    case 1:
                        buttonBack.setVisibility(View.VISIBLE);
                        loadPage(webView, 1);
                        buttonBack.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        loadPage(webView, 2);
                        buttonNext.setText(R.string.next);
                        break;
                }
            }
        });

        buttonEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label names the source the next tap switches to. Leaving the assets shows
                // the res/raw pages and offers English. Leaving res/raw shows the asset pages and
                // offers the locale's display name.
                if (useAssets == true) {
                    buttonEnglish.setText("English");
                    useAssets = false;
                } else {
                    Locale locale = Locale.getDefault();
                    buttonEnglish.setText(locale.getDisplayName());
                    useAssets = true;
                }

                // Reloads the current page from the new source without changing pageIndex.
                loadPage(webView, pageIndex);
            }
        });


        return dialog;
    }

    /**
     * Maps pages 1 to 3 onto a file URL in either the asset tutorial folder or res/raw, chosen by
     * useAssets; any other index returns without loading, leaving the current page on screen.
     */
    private static void loadPage(WebView view, int pageIndex) {

        String str = null;

        if (useAssets == false) {
            switch (pageIndex) {
                case 1:
                    str = "file:///android_res/raw/tutorial_1.html";
                    break;
                case 2:
                    str = "file:///android_res/raw/tutorial_2.html";
                    break;
                case 3:
                    str = "file:///android_res/raw/tutorial_3.html";
                    break;
                default:
                    return;
            }
        } else {
            switch (pageIndex) {
                case 1:
                    str = "file:///android_asset/tutorial/tutorial_1.html";
                    break;
                case 2:
                    str = "file:///android_asset/tutorial/tutorial_2.html";
                    break;
                case 3:
                    str = "file:///android_asset/tutorial/tutorial_3.html";
                    break;
                default:
                    return;
            }
        }

        view.loadUrl(str);
    }
}
