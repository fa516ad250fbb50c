/*
 * Shows the page at a URL passed in the intent in a WebView, and closes when the root view is
 * clicked.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.webkit.WebView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(resName = "activity_information")
public class InformationActivity extends ProgressActivity {

    @Extra("url")
    public String url;

    /**
     * layout resources
     */
    @ViewById
    public WebView webViewInformation;

    // ==================================================================
    // Events
    // ==================================================================

    /**
     * call after injection layout resources, execute main processing
     */
    @AfterViews
    public void afterViews() {
        // Without a non-empty url extra there is nothing to show, so the screen closes before the
        // WebView is touched.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        webViewInformation.setVerticalScrollBarEnabled(false);
        webViewInformation.setHorizontalScrollBarEnabled(false);
        // JavaScript is turned on so that pages which need scripts can render; hiding the scroll
        // bars does not stop the page from scrolling.
        webViewInformation.getSettings().setJavaScriptEnabled(true);
        webViewInformation.loadUrl(url);
    }

    /**
     * A click on the view with id webViewRoot closes the screen.
     */
    @Click
    public void webViewRoot() {
        finish();
    }
}
