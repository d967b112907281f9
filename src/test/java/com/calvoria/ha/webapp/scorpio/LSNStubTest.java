package com.calvoria.ha.webapp.scorpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvoria.ha.webapp.scorpio.ap.ApTask;
import com.calvoria.ha.webapp.scorpio.misc.PersistentMgr;
import com.calvoria.ha.webapp.scorpio.standin.DeviceStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each job through LSNStub.call, as the host calls it, with the device stand-ins on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LSNStubTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        // Started once for the class and shared by every test, which is why most start calls pass
        // forceStart so that a run left over from another test is replaced.
        DeviceStandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        DeviceStandIns.stop();
    }

    @Before
    public void initialize() {
        LSNStub.initialize(RuntimeEnvironment.getApplication());
    }

    private static JSONObject call(String json) throws Exception {
        // A one-element array lets the anonymous callback store its result.
        final JSONObject[] reply = new JSONObject[1];
        LSNStub.call(new LSNContext(), new JSONObject(json), new LSNCallback() {
            @Override
            public void onFinish(JSONObject result) {
                reply[0] = result;
            }
        });
        // The reply is read right after LSNStub.call returns, without idling the looper, so a test
        // relies on the callback having run by then. A null here fails at the first getInt.
        return reply[0];
    }

    /** Asks a retrieve... call again while it answers -4, as a host polls. */
    private static JSONObject poll(String method) throws Exception {
        JSONObject reply = call("{\"__method__\":\"" + method + "\"}");
        // Up to 100 tries 100 ms apart, which is about ten seconds. After that, the last reply is
        // returned even if it is still -4, so the caller's own assertions fail.
        for (int i = 0; i < 100 && reply.getInt("code") == LSNStub.ErrCode_DataNotExist; i++) {
            Thread.sleep(100);
            reply = call("{\"__method__\":\"" + method + "\"}");
        }
        return reply;
    }

    @Test
    public void unknownOrMissingMethodAnswersMethodNotExist() throws Exception {
        JSONObject reply = call("{\"__method__\":\"noSuchMethod\"}");
        // The unknown name is echoed in parentheses, and a call with no __method__ shows as
        // "(NULL)".
        assertEquals(LSNStub.ErrCode_MethodNotExist, reply.getInt("code"));
        assertTrue(reply.getString("message").contains("(noSuchMethod)"));
        reply = call("{\"wifiSsid\":\"x\"}");
        assertEquals(LSNStub.ErrCode_MethodNotExist, reply.getInt("code"));
        assertTrue(reply.getString("message").contains("(NULL)"));
        // initialize is public static but not a bridge method
        assertEquals(LSNStub.ErrCode_MethodNotExist, call("{\"__method__\":\"initialize\"}").getInt("code"));
    }

    @Test
    public void getVersion() throws Exception {
        JSONObject reply = call("{\"__method__\":\"getVersion\"}");
        assertEquals(0, reply.getInt("code"));
        assertEquals("1.0", reply.getJSONObject("data").getString("version"));
    }

    @Test
    public void setDebugTurnsTaskLoggingOnOnlyForOne() throws Exception {
        ShadowLog.clear();
        // With debug set to 1, a search run should leave log lines under the UdpSearchAgtTask tag,
        // which ShadowLog collects.
        call("{\"__method__\":\"setDebug\",\"debug\":1}");
        assertTrue(LSNStub.DEBUG);
        call("{\"__method__\":\"startSearchAgt\",\"forceStart\":1}");
        poll("retrieveSearchAgtResult");
        call("{\"__method__\":\"stopSearchAgt\"}");
        assertFalse(ShadowLog.getLogsForTag("UdpSearchAgtTask").isEmpty());

        // Any value other than a true flag, including "yes" and a missing debug key, clears DEBUG.
        call("{\"__method__\":\"setDebug\",\"debug\":\"yes\"}");
        assertFalse(LSNStub.DEBUG);
        call("{\"__method__\":\"setDebug\",\"debug\":1}");
        call("{\"__method__\":\"setDebug\"}");
        assertFalse(LSNStub.DEBUG);
    }

    @Test
    public void persistentConfigComesBackUnderTheTypeAsked() throws Exception {
        call("{\"__method__\":\"savePersistentConfig\",\"name\":\"Cottage\",\"rooms\":4,"
                + "\"synced\":1765900800123,\"volume\":0.75,\"__meta\":\"skip\"}");
        // Each key is asked for under a type name. Only the four saved keys come back, because
        // "__meta" was never stored and "never" has no value.
        JSONObject data = call("{\"__method__\":\"retrievePersistentConfig\",\"name\":\"string\",\"rooms\":\"int\","
                + "\"synced\":\"long\",\"volume\":\"float\",\"__meta\":\"string\",\"never\":\"string\"}").getJSONObject("data");
        assertEquals("Cottage", data.getString("name"));
        assertEquals(4, data.getInt("rooms"));
        assertEquals(1765900800123L, data.getLong("synced"));
        assertEquals(0.75, data.getDouble("volume"), 1e-6);
        assertEquals(4, data.length());
        assertNull(PersistentMgr.instance().getStringConfig(null, "__meta"));

        // asked under another type: left out, not thrown
        data = call("{\"__method__\":\"retrievePersistentConfig\",\"name\":\"int\",\"rooms\":\"string\","
                + "\"synced\":\"float\",\"volume\":\"long\"}").getJSONObject("data");
        // Asking for every key under another type drops each one, so data is empty rather than the
        // call failing.
        assertEquals(0, data.length());
    }

    @Test
    public void persistentMgrKeepsHostValuesPerCategory() throws Exception {
        // Uses PersistentMgr directly with the value kinds a host may store: a boolean, a 4x3
        // Bitmap, a serializable list and a string.
        PersistentMgr mgr = PersistentMgr.instance();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        HashMap<String, Object> configs = new HashMap<>();
        configs.put("on", true);
        configs.put("picture", bitmap);
        configs.put("list", new ArrayList<>(Arrays.asList("a", "b")));
        configs.put("keep", "kept");
        mgr.saveConfigs("Host", configs);

        assertTrue(mgr.getBooleanConfig("Host", "on"));
        assertEquals(4, mgr.getBitmapConfig("Host", "picture").getWidth());
        assertEquals(Arrays.asList("a", "b"), mgr.getSerializableConfig("Host", "list"));

        // clearConfigs removes only the named keys and leaves "keep". clearAllConfigs then empties
        // the whole "Host" category.
        mgr.clearConfigs("Host", new HashSet<>(Arrays.asList("on", "list")));
        assertFalse(mgr.containsConfig("Host", "on"));
        assertNull(mgr.getSerializableConfig("Host", "list"));
        assertEquals("kept", mgr.getStringConfig("Host", "keep"));
        mgr.clearAllConfigs("Host");
        assertFalse(mgr.containsConfig("Host", "keep"));

        configs.clear();
        configs.put("fromNull", 7);
        // A null category stores under DefaultCategory.
        mgr.saveConfigs(null, configs);
        assertEquals(7, mgr.getIntConfig(PersistentMgr.DefaultCategory, "fromNull"));
    }

    @Test
    public void getSSIDOfTheConnectedWifi() throws Exception {
        // With no connection info set yet, getSSID fails. After connectWifi, it returns that name.
        assertEquals(LSNStub.ErrCode_Failed, call("{\"__method__\":\"getSSID\"}").getInt("code"));
        connectWifi("Home-2.4G");
        assertEquals("Home-2.4G", call("{\"__method__\":\"getSSID\"}").getJSONObject("data").getString("ssid"));
    }

    /**
     * Gives the app's WifiManager shadow a connection with this SSID and a fixed BSSID.
     */
    private static void connectWifi(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID("0a:1b:2c:3d:4e:5f");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    @Test
    public void espTouchConfiguresTheDevice() throws Exception {
        connectWifi("Home-2.4G");
        assertEquals(LSNStub.ErrCode_InvalidArgument, call("{\"__method__\":\"startWifiEspTouchConfig\"}").getInt("code"));
        assertEquals(0, call("{\"__method__\":\"startWifiEspTouchConfig\",\"wifiSsid\":\"Home-2.4G\",\"wifiPassword\":\"s3cret\"}").getInt("code"));
        assertEquals(LSNStub.ErrCode_IllegalState, call("{\"__method__\":\"startWifiEspTouchConfig\",\"wifiSsid\":\"Home-2.4G\"}").getInt("code"));
        assertEquals("18:fe:34:a1:b2:c3", poll("retrieveWifiEspTouchConfig").getJSONObject("data").getString("wifiBssid"));
        call("{\"__method__\":\"stopWifiEspTouchConfig\"}");
    }

    @Test
    public void espTouchFirstRunFailingToReadTheWifiLeavesNoRunBusy() throws Exception {
        // Reflection reaches the private static wrapper and clears its esptouchTask so that the
        // next start is a first run. Removing the access-wifi-state permission makes reading the
        // Wi-Fi fail.
        Field wrapperField = LSNStub.class.getDeclaredField("wifiEspTouchWrapper");
        wrapperField.setAccessible(true);
        Object wrapper = wrapperField.get(null);
        Field taskField = wrapper.getClass().getDeclaredField("esptouchTask");
        taskField.setAccessible(true);
        taskField.set(wrapper, null);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setAccessWifiStatePermission(false);
        String start = "{\"__method__\":\"startWifiEspTouchConfig\",\"wifiSsid\":\"Home-2.4G\"}";
        assertEquals(0, call(start).getInt("code"));
        // Starts answer IllegalState while the failing run is still active. Within 50 tries 100 ms
        // apart, a start must answer 0 again, showing that the failed run did not stay busy.
        int code = call(start).getInt("code");
        for (int i = 0; i < 50 && code == LSNStub.ErrCode_IllegalState; i++) {
            Thread.sleep(100);
            code = call(start).getInt("code");
        }
        assertEquals(0, code);
        call("{\"__method__\":\"stopWifiEspTouchConfig\"}");
    }

    @Test
    public void airKissConfiguresTheDevice() throws Exception {
        assertEquals(LSNStub.ErrCode_InvalidArgument, call("{\"__method__\":\"startWifiAirKissConfig\"}").getInt("code"));
        assertEquals(0, call("{\"__method__\":\"startWifiAirKissConfig\",\"wifiSsid\":\"Home-2.4G\",\"wifiPassword\":\"s3cret\"}").getInt("code"));
        assertEquals(LSNStub.ErrCode_IllegalState, call("{\"__method__\":\"startWifiAirKissConfig\",\"wifiSsid\":\"Home-2.4G\"}").getInt("code"));
        assertEquals(0, call("{\"__method__\":\"startWifiAirKissConfig\",\"wifiSsid\":\"Open\",\"forceStart\":1}").getInt("code"));
        assertEquals("airkiss-stand-in-0001", poll("retrieveWifiAirKissConfig").getJSONObject("data").getString("uuid"));
        call("{\"__method__\":\"stopWifiAirKissConfig\"}");
    }

    @Test
    public void apScanListsBothSurveyFormats() throws Exception {
        call("{\"__method__\":\"startWifiApScan\",\"forceStart\":1}");
        JSONArray items = poll("retrieveWifiApScanned").getJSONObject("data").getJSONArray("items");
        call("{\"__method__\":\"stopWifiApScan\"}");
        // Items are keyed by SSID because the order of the two formats in the list is not
        // asserted.
        HashMap<String, JSONObject> bySsid = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            bySsid.put(items.getJSONObject(i).getString("ssid"), items.getJSONObject(i));
        }
        JSONObject table = bySsid.get("Home-2.4G");
        assertEquals(2, table.getInt("type"));
        assertEquals("WPA2PSK/AES", table.getString("security"));
        assertFalse(table.has("signalDbm"));
        JSONObject cell = bySsid.get("Warehouse");
        assertEquals(1, cell.getInt("type"));
        assertEquals(-86, cell.getInt("signalDbm"));
        assertEquals("127.0.0.1", cell.getString("ipAddress"));
        assertEquals(3304, cell.getInt("port"));
    }

    @Test
    public void apInfoNamesTheDevice() throws Exception {
        call("{\"__method__\":\"startWifiApInfo\",\"forceStart\":1}");
        JSONObject data = poll("retrieveWifiApInfo").getJSONObject("data");
        call("{\"__method__\":\"stopWifiApInfo\"}");
        assertEquals("A3EAAABtAEwQRzM0Njg5NA", data.getString("lsid"));
        assertEquals("00:0C:43:E1:76:2A", data.getString("macAddr"));
        assertEquals("SL_LP_AP", data.getString("model"));
    }

    @Test
    public void apApplySendsTheCredentials() throws Exception {
        assertEquals(LSNStub.ErrCode_InvalidArgument, call("{\"__method__\":\"startWifiApApply\",\"password\":\"p\"}").getInt("code"));
        call("{\"__method__\":\"startWifiApApply\",\"password\":\"s3cret\",\"item\":{\"ssid\":\"Office-5F\","
                + "\"security\":\"WPA2PSK/AES\",\"ipAddress\":\"127.0.0.1\",\"port\":3304}}");
        assertEquals(0, poll("retrieveWifiApApply").getJSONObject("data").getInt("ret"));
        call("{\"__method__\":\"stopWifiApApply\"}");
    }

    @Test
    public void searchAgtFindsEachHubOnce() throws Exception {
        call("{\"__method__\":\"startSearchAgt\",\"forceStart\":1}");
        JSONArray items = poll("retrieveSearchAgtResult").getJSONObject("data").getJSONArray("items");
        // After the first non-empty result, the test waits 300 ms and reads again, so that later
        // answers from the same hubs would show up as extra items. There must still be exactly
        // two.
        Thread.sleep(300);
        items = call("{\"__method__\":\"retrieveSearchAgtResult\"}").getJSONObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("LSJZX1K", items.getJSONObject(0).getString("mod"));
        assertEquals("Garage Mini Hub", items.getJSONObject(1).getString("name"));
        assertEquals("127.0.0.1", items.getJSONObject(1).getString("address"));
        call("{\"__method__\":\"stopSearchAgt\"}");
        // Once stopped, retrieve answers -4 again.
        assertEquals(LSNStub.ErrCode_DataNotExist, call("{\"__method__\":\"retrieveSearchAgtResult\"}").getInt("code"));
    }

    @Test
    public void apTaskMainPrintsTheScannedNetworks() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ApTask.main reports on System.err, so err is captured and restored in the finally block
        // so that later tests log normally.
        System.setErr(new PrintStream(out, true));
        try {
            Thread main = new Thread(new Runnable() {
                @Override
                public void run() {
                    ApTask.main(new String[0]);
                }
            });
            // A daemon thread, so a main that keeps running cannot hold the JVM open after the
            // test.
            main.setDaemon(true);
            main.start();
            // Waits up to about ten seconds for the "Lobby" line before checking both networks.
            for (int i = 0; i < 100 && !out.toString().contains("Listener.Discovered:ssid=Lobby"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Listener.Discovered:ssid=Home-2.4G"));
        assertTrue(out.toString().contains("Listener.Discovered:ssid=Lobby"));
    }
}
