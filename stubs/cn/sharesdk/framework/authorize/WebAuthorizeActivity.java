// Stand-in for the share framework's WebAuthorizeActivity: a WebView on a platform's sign-in page, watched by
// the platform's web client.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.f;

import com.mob.MobSDK;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebAuthorizeActivity extends Activity {
    private static final Map<String, f> OPENING = new ConcurrentHashMap<>();
    private f helper;

    public static void open(f helper) {
        String key = UUID.randomUUID().toString();
        OPENING.put(key, helper);
        Context context = MobSDK.getContext();
        context.startActivity(new Intent(context, WebAuthorizeActivity.class)
                .putExtra("helper", key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = OPENING.remove(String.valueOf(getIntent().getStringExtra("helper")));
        if (helper == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(helper.getAuthorizeWebviewClient(this));
        setContentView(webView);
        webView.loadUrl(helper.getAuthorizeUrl());
    }

    public f getHelper() {
        return helper;
    }
}
