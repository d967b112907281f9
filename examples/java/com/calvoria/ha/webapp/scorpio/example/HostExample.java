/*
 * The host example: under Robolectric it does the host app's part and no more. It initializes the
 * library, puts the phone on the Wi-Fi named by -Dwifi.ssid and -Dwifi.bssid (none when not given),
 * then sends each JSON line of the -Dcalls file through LSNStub.call and prints each reply, after
 * waiting the line's "__delay__" milliseconds, if any. A retrieve... call answered -4 is asked
 * again every half second for up to 15 seconds, as a host polls.
 * Start: mvn test -Dtest=HostExample -Dcalls=examples/<file>.jsonl (see README.md)
 */
package com.calvoria.ha.webapp.scorpio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calvoria.ha.webapp.scorpio.LSNCallback;
import com.calvoria.ha.webapp.scorpio.LSNContext;
import com.calvoria.ha.webapp.scorpio.LSNStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LSNStub.initialize(app);
        if (System.getProperty("wifi.ssid") != null) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(System.getProperty("wifi.ssid"));
            shadowOf(wifiInfo).setBSSID(System.getProperty("wifi.bssid"));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        }

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            JSONObject args = new JSONObject(line);
            String method = args.optString("__method__");
            Thread.sleep(args.optLong("__delay__"));
            JSONObject reply = call(line);
            for (long end = System.currentTimeMillis() + 15000; method.startsWith("retrieve")
                    && reply.getInt("code") == LSNStub.ErrCode_DataNotExist && System.currentTimeMillis() < end; ) {
                Thread.sleep(500);
                reply = call(line);
            }
            System.out.println(line + "\n  -> " + reply);
        }
    }

    private static JSONObject call(String line) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        LSNStub.call(new LSNContext(), new JSONObject(line), new LSNCallback() {
            @Override
            public void onFinish(JSONObject result) {
                reply[0] = result;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }
}
