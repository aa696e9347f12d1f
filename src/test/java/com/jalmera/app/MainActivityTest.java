/*
 * Starts the main activity under Robolectric with a WebView shadow that records every evaluated
 * script, then checks startup and page hooks by counting recorded scripts and by inspecting views
 * and started intents. Each test calls start, which builds the activity and stores the activity
 * and its WebView in the two fields that the helpers and assertions read. The Before method resets
 * the shared script list, so counts cover only the current test. Page loads are simulated by
 * calling the WebView client's onPageFinished directly.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class MainActivityTest {
    /**
     * Both are set by start and stay null until a test calls it.
     */
    private MainActivity activity;
    private WebView webView;

    @Before
    public void installedWebView() {
        AppHost.installWebView();
        // The script list is shared and static, so it is cleared before each test; otherwise count
        // would also see the previous test's scripts.
        AppHost.scripts.clear();
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist when the next line reads them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Runs the tasks the activity posted to the main looper during startup, so the scripts and
        // views they produce are in place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private int count(String part) {
        int n = 0;
        // Counts scripts, not occurrences: a script that contains part twice still adds one.
        for (String script : AppHost.scripts) if (script.contains(part)) n++;
        return n;
    }

    private View overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The overlay is recognised as a clickable FrameLayout directly under the content
            // view; the first match is returned, and null means it has been removed.
            if (child instanceof FrameLayout && child.isClickable()) return child;
        }
        return null;
    }

    @Test
    public void startRegistersPluginsShowsOverlayAndFixesTextZoom() {
        start(new Intent(Intent.ACTION_MAIN));
        for (String name : new String[] {"MnemoNative", "RecordingBridge", "OneKey", "Observability", "AudioRoute", "AudioImport", "Pen"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(overlay());
        // The overlay is still present after 900 ms of looper time and gone once 1500 ms have
        // passed in all, which pins its removal inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNotNull(overlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(overlay());
    }

    @Test
    public void eachPageLoadInjectsBridgesAndPurgesServiceWorkersOncePerVersion() {
        start(new Intent(Intent.ACTION_MAIN));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        for (String flag : new String[] {"__mnemoNativeBootstrapped", "__mnemoRecBridgeBootstrapped", "__mnemoObsBootstrapped", "__mnemoImportBootstrapped", "__mnemoPenBootstrapped"}) {
            // Each load injects every bootstrap script once, so two loads give two guards per
            // flag; both spacings of the if are counted, so either form of the injected text
            // passes.
            assertEquals(flag, 2, count("if (window." + flag + ")") + count("if(window." + flag + ")"));
        }
        // The service-worker cleanup runs on the first load only, and the preference flag it
        // leaves behind is checked next.
        assertEquals(1, count("serviceWorker"));
        assertTrue(activity.getSharedPreferences("mnemo_sw_purge", Context.MODE_PRIVATE).getBoolean("sw_purged_v2401", false));
    }

    @Test
    public void recordLinkOpensTheRecordAtColdStartAndOnNewIntent() {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mnemocard://record/r-17")));
        // At a cold start the link waits for the page: the document loaded before it would be replaced.
        assertEquals(0, count("var id=\"r-17\""));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertEquals(1, count("var id=\"r-17\""));
        // Three new intents follow: a second record link, a link with another host and a record
        // link with no id; only the first should produce an open script.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mnemocard://record/r-18")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mnemocard://other/r-19")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mnemocard://record/")));
        // Idles so that anything the new intents posted to the main looper runs before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("var id=\"r-18\""));
        // One pending-open assignment for each accepted link, r-17 and r-18; the other two intents
        // add none.
        assertEquals(2, count("__recOpenPending=id"));
    }

    /**
     * Fake chooser parameters that carry only the accept list and the mode; createIntent returns
     * null, so the intents inspected below are built by the app from those two values.
     */
    private static WebChromeClient.FileChooserParams params(String[] accept, int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputOpensThePickerForItsAcceptListAndReturnsThePick() {
        start(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Each delivered result, including null on cancel, is appended, so the test can check both
        // the order and the values.
        ValueCallback<Uri[]> callback = answers::add;

        // The extension .MP3 is upper case and still maps to audio/mpeg, as the MIME list asserted
        // below shows; multiple mode yields an open-document intent that allows several picks.
        assertTrue(chrome.onShowFileChooser(webView, callback, params(new String[] {".MP3", "audio/webm"}, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, audio.getAction());
        assertTrue(audio.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("[audio/mpeg, audio/webm]", java.util.Arrays.toString(audio.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri picked = Uri.parse("content://picker/1");
        // Robolectric hands this result back to the activity as if the picker had returned it; the
        // callback receives the picked URI as the first array element.
        shadowOf(activity).receiveResult(audio, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(0)[0]);

        // A single-pick request that mixes audio and image types gets a different answer: a
        // chooser wrapping a get-content intent with no multiple-selection extra.
        assertTrue(chrome.onShowFileChooser(webView, callback, params(new String[] {"audio/mpeg", "image/png"}, WebChromeClient.FileChooserParams.MODE_OPEN)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // Cancelling with no data still calls the callback, with null, so the page's pending file
        // input gets an answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
