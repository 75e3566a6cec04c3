/*
 * Starts cordova-android on a Robolectric Activity, loading the plugins and preferences of the
 * app's config.xml. It then takes the engine's private CordovaBridge by reflection and performs
 * the gap_init prompt to learn the bridge secret. exec passes that secret with each call, as
 * cordova.js would, and returns the encoded result string. png builds the base64 image argument
 * the printBitmap tests send.
 */
package in.prilania.RTACTrend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;

/**
 * The real cordova-android host on a Robolectric Activity, with the plugins of the app's
 * config.xml, reached through the bridge that cordova.js talks to.
 */
public class CordovaHost {

    private final CordovaBridge bridge;
    /**
     * The bridge refuses jsExec calls that do not carry the value returned by gap_init.
     */
    private final int secret;
    /**
     * Counts exec calls, so the callback ids run RTACTrend1, RTACTrend2, and so on, from 1 for
     * each new host.
     */
    private int callbackId;

    public CordovaHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        // The path is relative to the working directory, so the tests have to run from the module
        // root.
        try (FileReader file = new FileReader("src/main/res/xml/config.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(file);
            config.parse(xml);
        }
        SystemWebViewEngine engine = (SystemWebViewEngine) CordovaWebViewImpl.createEngine(activity, config.getPreferences());
        new CordovaWebViewImpl(engine).init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        // The engine keeps its bridge in a private field named "bridge", which is read by
        // reflection because the engine does not expose it.
        Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        bridge = (CordovaBridge) bridgeField.get(engine);
        // The gap_init prompt answers with the bridge secret as decimal text.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /**
     * cordova.exec(service, action, args) as cordova.js sends it; gives the encoded callback
     * without the queue's length prefix, e.g. "S01 RTACTrend1 sOK".
     */
    public String exec(String service, String action, String argsJson) throws Exception {
        String encoded = bridge.jsExec(secret, service, action, service + ++callbackId, argsJson);
        // Everything up to and including the first space is dropped. "11 S01 RTACTrend1 sOK"
        // becomes "S01 RTACTrend1 sOK".
        return encoded.substring(encoded.indexOf(' ') + 1);
    }

    /** A small PNG, as base64, of the given size. */
    public static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, so it can go straight into the JSON argument
        // string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
