/*
 * Exposes a JSON call interface for Wi-Fi provisioning and device discovery, plus a small
 * persistent key/value store, through one entry point, call. call reads the "__method__" name,
 * uses reflection to find a public static void method with the (LSNContext, JSONObject,
 * LSNCallback) signature, and invokes it. Every operation answers through callLSNCallback, which
 * builds a {"code","message","data"} object and hands it to the callback on the main thread. The
 * long-running modes (EspTouch, AirKiss, AP scan, AP info, AP apply and agent search) follow a
 * start/retrieve/stop pattern: start launches work and replies at once, retrieve polls the stored
 * result, and stop ends the work. Each mode has one static DoingWrapper subclass whose atomic
 * doing flag allows one run at a time and whose sequence number drops callbacks that arrive from
 * superseded runs.
 */
package com.calvoria.ha.webapp.scorpio;

import android.content.Context;
import android.util.Log;

import com.calvoria.ha.webapp.scorpio.airkiss.AirKissEncoder;
import com.calvoria.ha.webapp.scorpio.airkiss.AirKissTask;
import com.calvoria.ha.webapp.scorpio.ap.ApTask;
import com.calvoria.ha.webapp.scorpio.ap.ApTask.InfoRecord;
import com.calvoria.ha.webapp.scorpio.ap.ApTask.UdpScanRecord;
import com.calvoria.ha.webapp.scorpio.esptouch.EspWifiAdminSimple;
import com.calvoria.ha.webapp.scorpio.esptouch.EsptouchTask;
import com.calvoria.ha.webapp.scorpio.esptouch.IEsptouchListener;
import com.calvoria.ha.webapp.scorpio.esptouch.IEsptouchResult;
import com.calvoria.ha.webapp.scorpio.misc.AsyncTaskExecutor;
import com.calvoria.ha.webapp.scorpio.misc.MiscUtils;
import com.calvoria.ha.webapp.scorpio.misc.PersistentMgr;
import com.calvoria.ha.webapp.scorpio.udpagt.UdpSearchAgtTask;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LSNStub接口类，通过call方法按名称调用本类中的公开静态接口
 */
public class LSNStub implements Serializable {
    /**
     * 以下为错误代码定义
     */
    public static final int ErrCode_Success = 0;
    /**
     * Every failure code is negative and ErrCode_Success (0) is the only success value. These
     * codes are sent as the "code" field of each reply and are also returned by the wrapper start
     * methods.
     */
    public static final int ErrCode_Failed = -1;
    public static final int ErrCode_InvalidArgument = -2;
    public static final int ErrCode_IllegalState = -3;
    public static final int ErrCode_DataNotExist = -4;
    /**
     * call sends this code when "__method__" is missing or names no method that findCallMethod
     * accepts.
     */
    public static final int ErrCode_MethodNotExist = -5;

    /**
     * getVersion returns this string under the "version" key.
     */
    public static final String VERSION = "1.0";
    /**
     * Volatile so that worker threads and listener callbacks see a change made by enableDebug or
     * setDebug. Each task receives the flag once at start through enableDebug(DEBUG), so a later
     * change only affects the logging done in this class.
     */
    public static volatile boolean DEBUG = false;

    /**
     * Tag used for every Log call in this class.
     */
    public static final String TAG = "LSNStub";

    /**
     * 从宿主App初始化
     * @param context 上下文
     */
    public static void initialize(android.content.Context context) {
        // getSSID and the EspTouch worker obtain their Context through getContext, which reads it
        // from MiscUtils. The host therefore needs to call this before using those operations.
        MiscUtils.initialize(context);
    }

    /**
     * 设置是否开启调试模式
     * @param open true打开|false关闭
     */
    public static void enableDebug(boolean open) {
        // Direct Java switch for the debug flag. setDebug is the route for callers that go through
        // call.
        DEBUG = open;
    }

    /**
     * HA统一调用接口
     *
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void call(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // When argsJsonObject is null, getJsonString catches the resulting exception and returns
        // null, so the request ends in the method-not-found reply with "NULL" as the name.
        String method = getJsonString(argsJsonObject, "__method__");
        // Returns null unless a method with this exact name passes every signature filter in
        // findCallMethod.
        Method callMethod = findCallMethod(method);
        if (callMethod != null) {
            // The routing key is removed before dispatch, so the target sees only its own
            // arguments. This matters for savePersistentConfig, which iterates over every key.
            argsJsonObject.remove("__method__");
            try {
                // The receiver is null because every dispatched method is static. An exception
                // thrown inside the target arrives wrapped by reflection, is printed, and is
                // rethrown to the caller. No callback is sent in that case.
                callMethod.invoke(null, ctx, argsJsonObject, callback);
            } catch (Exception exp) {
                exp.printStackTrace();
                throw exp;
            }
        } else {
            // For example, {"__method__":"foo"} produces code -5 and the message "Method (foo) in
            // this class (class com.calvoria.ha.webapp.scorpio.LSNStub) not found!", because
            // concatenating a Class adds the "class " prefix.
            if (method == null) {
                method = "NULL";
            }
            String resultMessage = "Method (" + method + ") in this class (" + LSNStub.class + ") not found!";
            callLSNCallback(callback, ErrCode_MethodNotExist, resultMessage, null);
        }
    }

    /**
     * 该函数是个同步接口
     * 获取当前HA的版本
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void getVersion(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Answers synchronously. On the main thread the callback runs before this method returns,
        // with {"code":0,"message":"","data":{"version":"1.0"}}.
        JSONObject dataJsonObject = new JSONObject();
        dataJsonObject.put("version", VERSION);
        callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
    }

    /**
     * 该函数是个同步接口
     * 设置调试模式
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void setDebug(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Only the value 1 turns debugging on. Any other number, a missing key (getJsonInt returns
        // -1) or an unparsable value turns it off. For example, {"debug":1} sets true and {} sets
        // false.
        DEBUG = getJsonInt(argsJsonObject, "debug") == 1;
        // An empty data object is passed, so the reply carries "data":{} rather than omitting the
        // key.
        callLSNCallback(callback, ErrCode_Success, null, new JSONObject());
    }

    /**
     * 该函数是个同步接口
     * 保存HA中的持久化数据
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void savePersistentConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // A null argument object saves nothing but is still answered with success.
        if (argsJsonObject != null) {
            HashMap<String, Object> configs = new HashMap<>();
            for (Iterator<String> it = argsJsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                // Keys with a double-underscore prefix are treated as reserved control keys and
                // are never written to storage.
                if (key.startsWith("__")) {
                    continue;
                }
                // The stored value is the raw JSON value object (for example a String or Integer),
                // exactly as org.json parsed it.
                configs.put(key, argsJsonObject.get(key));
            }
            // The whole batch goes to the "LifeSmart" group in a single saveConfigs call.
            // retrievePersistentConfig reads from the same group.
            PersistentMgr.instance().saveConfigs("LifeSmart", configs);
        }
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * 该函数是个同步接口
     * 获取HA中的持久化数据
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrievePersistentConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Unlike the save path, a null request is rejected here. The reply message is the empty
        // string because none is given.
        if (argsJsonObject == null) {
            callLSNCallback(callback, ErrCode_InvalidArgument, null, null);
            return;
        }
        JSONObject dataJsonObj = new JSONObject();
        for (Iterator<String> it = argsJsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("__")) {
                continue;
            }
            // Each request key names a stored entry, and its value names the type to read it as.
            // For example, {"token":"string","count":"int"} may yield {"token":"abc","count":3}. A
            // type name other than the four handled below adds nothing for that key.
            String value = getJsonString(argsJsonObject, key);
            if ("string".equals(value)) {
                String rvalue = PersistentMgr.instance().getStringConfig("LifeSmart", key);
                if (rvalue != null) {
                    dataJsonObj.put(key, rvalue);
                }
            } else if ("long".equals(value)) {
                long rvalue = PersistentMgr.instance().getLongConfig("LifeSmart", key);
                // -1 is treated as "not stored" for the numeric types, so a saved value that
                // really equals -1 is also left out of the reply. A null string is left out the
                // same way.
                if (rvalue != -1) {
                    dataJsonObj.put(key, rvalue);
                }
            } else if ("int".equals(value)) {
                int rvalue = PersistentMgr.instance().getIntConfig("LifeSmart", key);
                if (rvalue != -1) {
                    dataJsonObj.put(key, rvalue);
                }
            } else if ("float".equals(value)) {
                float rvalue = PersistentMgr.instance().getFloatConfig("LifeSmart", key);
                if (rvalue != -1) {
                    dataJsonObj.put(key, rvalue);
                }
            }
        }
        // Always answered with success. Keys that are absent are simply missing from the data
        // object, which may end up empty.
        callLSNCallback(callback, ErrCode_Success, null, dataJsonObj);
    }

    /**
     * 该函数是个同步接口
     * 获取当前Wi-Fi的SSID
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void getSSID(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // A fresh EspWifiAdminSimple is built on each call from the Context held by MiscUtils.
        EspWifiAdminSimple connection = new EspWifiAdminSimple(getContext());
        String ssid = connection.getWifiConnectedSsid();
        // A null SSID, meaning none could be read, gives ErrCode_Failed with a message. Otherwise
        // the reply is {"ssid":...}.
        if (ssid == null) {
            String message = "获取Wi-Fi设备的SSID失败！";
            callLSNCallback(callback, ErrCode_Failed, message, null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ssid", ssid);
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * Wi-Fi EspTouch接口封装 (异步调用接口，使用retrieveWifiEspTouchConfig方法获取结果，使用stopWifiEspTouchConfig方法停止接口的执行)
     * 开启Wi-Fi EspTouch配网
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startWifiEspTouchConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // The SSID is required. The password is optional and becomes the empty string when absent.
        // forceStart reads -1 when absent, which counts as not forced.
        String wifiSsid = getJsonString(argsJsonObject, "wifiSsid");
        String wifiPassword = getJsonString(argsJsonObject, "wifiPassword");
        int forceStart = getJsonInt(argsJsonObject, "forceStart");

        if (wifiPassword == null) {
            wifiPassword = "";
        }

        if (wifiSsid == null) {
            String message = "开启Wi-Fi配网失败，参数错误！";
            callLSNCallback(callback, ErrCode_InvalidArgument, message, null);
            return;
        }

        // A forced start first stops the running session. stopEsptouch clears the doing flag
        // unconditionally, so the check that follows passes.
        if (wifiEspTouchWrapper.isDoing() && forceStart == 1) {
            wifiEspTouchWrapper.stopEsptouch();
        }

        // Without force, an active session is reported as IllegalState instead of being replaced.
        if (wifiEspTouchWrapper.isDoing()) {
            String message = "当前已经处于配网模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
            return;
        } else {
            // Between the isDoing check and this call another caller may have claimed the session.
            // startEsptouch then loses its compare-and-set and returns IllegalState, which is
            // forwarded as the reply code. Success only means the worker was queued; the BSSID
            // must be polled through retrieveWifiEspTouchConfig.
            int ret = wifiEspTouchWrapper.startEsptouch(wifiSsid, wifiPassword);
            if (ret != ErrCode_Success) {
                String message = "开启Wi-Fi配网失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 获取Wifi-EspTouch配网的结果
     * 若配网失败，可能需要重试一遍该函数。
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveWifiEspTouchConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // The result stays null until the current run's listener stores one, and it is reset at
        // every start, so polling before completion returns DataNotExist.
        IEsptouchResult result = wifiEspTouchWrapper.getEsptouchResult();
        if (DEBUG) {
            //字符串可为null
            Log.d(TAG, "LSNStub-Wifi-retrieveEsptouchConfig: " + (result == null ? null : result.getBssid()));
        }

        // Both "not yet" cases share ErrCode_DataNotExist and are told apart by the message:
        // "NotExistResult" when there is no result, "NotExistBssid" when the result has no BSSID.
        if (result == null) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            String wifiBssid = result.getBssid();
            if (wifiBssid == null) {
                callLSNCallback(callback, ErrCode_DataNotExist, "NotExistBssid", null);
            } else {
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("wifiBssid", wifiBssid);
                callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
            }
        }
    }

    /**
     * 停止Wifi-EspTouch配网
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopWifiEspTouchConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Always answered with success, even when no session is running.
        wifiEspTouchWrapper.stopEsptouch();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * Runs one EspTouch session at a time on an AsyncTaskExecutor thread. The doing flag and
     * sequence number come from DoingWrapper, and the received result is kept for polling.
     */
    private static class WifiEspTouchWrapper extends DoingWrapper {
        /**
         * Assigned on the worker thread and read by stopEsptouch on the caller's thread, so it is
         * volatile.
         */
        private volatile EsptouchTask esptouchTask;
        /**
         * Written by the current run's listener under the wrapper lock and read by
         * getEsptouchResult under the same lock.
         */
        private volatile IEsptouchResult esptouchResult;

        public int startEsptouch(String ssid, String password) {
            // The compare-and-set from false to true claims the session, and losing it returns
            // IllegalState. incrementSn below invalidates every callback still pending from an
            // earlier run.
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // The sn that every callback of this task is checked against, read before the
                // worker starts so that a forced restart cannot hand it the new run's sn.
                final int currSn = this.getSn();
                // Clearing the previous result ensures a poll after a restart cannot return the
                // BSSID found by the earlier run.
                this.setEsptouchResult(null);
                if (DEBUG) {
                    Log.d(TAG, "LSNStub-Wifi-startEsptouch: ssid=" + ssid + ", password=******");
                }

                // Network setup and the task itself run off the calling thread, so startEsptouch
                // returns immediately.
                AsyncTaskExecutor.runOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker builds the task from values read off the current connection,
                        // passing in the caller's SSID, together with the caller's password.
                        EspWifiAdminSimple connection = new EspWifiAdminSimple(getContext());
                        try {
                            String apSsid = connection.getWifiConnectedSsidAscii(ssid);
                            String apBssid = connection.getWifiConnectedBssid();
                            esptouchTask = new EsptouchTask(apSsid, apBssid, password, getContext());
                            esptouchTask.enableDebug(DEBUG);

                            // The listener may fire from the task's own threads. The result is
                            // kept only while the sequence number still equals currSn, so a late
                            // result from a superseded run is dropped.
                            esptouchTask.setEsptouchListener(new IEsptouchListener() {
                                @Override
                                public void onEsptouchResultAdded(IEsptouchResult result) {
                                    if (DEBUG) {
                                        Log.e(TAG, "LSNStub-Wifi-onEsptouchResultReceived: " + result.getBssid() + ", currentSn:" + currSn + ", thisSn:" + getSn());
                                    }
                                    WifiEspTouchWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                        @Override
                                        public void run() {
                                            WifiEspTouchWrapper.this.setEsptouchResult(result);
                                        }
                                    });
                                }
                            });

                            if (DEBUG) {
                                Log.d(TAG, "LSNStub-Wifi-startEsptouch: executeForResults");
                            }
                            // Asks the task for one result. The finally block runs only after this
                            // call returns or throws.
                            esptouchTask.executeForResults(1);
                        } catch (Exception exp) {
                            // Failures are only printed. The finally block still releases the task
                            // and clears the doing mark.
                            exp.printStackTrace();
                        } finally {
                            // Resources are released on every exit path, including after an
                            // interrupt from stopEsptouch.
                            if (esptouchTask != null) {
                                esptouchTask.releaseResources();
                            }
                            // The doing mark is cleared only if no newer run has started. For
                            // example, if run 2 is force-stopped and run 3 starts, then when run
                            // 2's worker exits, 2 differs from 3 and run 3 stays marked as
                            // running.
                            WifiEspTouchWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                @Override
                                public void run() {
                                    WifiEspTouchWrapper.this.setDoing(false);
                                }
                            });
                            if (DEBUG) {
                                Log.d(TAG, "LSNStub-Wifi-startEsptouch: main process exit");
                            }
                        }
                    }
                });

                // Success here means the worker was scheduled, not that provisioning succeeded.
                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Stopping does not change the sequence number. A result that arrives after a stop but
         * before the next start still matches currSn and is stored.
         */
        public int stopEsptouch() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-Wifi-stopEsptouch");
            }
            try {
                // Only a task the worker has already assigned can be interrupted.
                if (esptouchTask != null) {
                    esptouchTask.interrupt();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                // Cleared in finally, so a failing interrupt still lets a new session start.
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        /**
         * Synchronized on the wrapper, the same lock compareSnAndRun holds while the listener
         * stores the result.
         */
        public IEsptouchResult getEsptouchResult() {
            synchronized (this) {
                return this.esptouchResult;
            }
        }

        private void setEsptouchResult(IEsptouchResult result) {
            synchronized (this) {
                this.esptouchResult = result;
            }
        }
    }

    /**
     * A single shared instance, so all callers see the same EspTouch session.
     */
    private static WifiEspTouchWrapper wifiEspTouchWrapper = new WifiEspTouchWrapper();

    /**
     * Wi-Fi AirKiss接口封装 (异步调用接口，使用retrieveWifiAirKissConfig方法获取结果，使用stopWifiAirKissConfig方法停止接口的执行)
     * 开启Wi-Fi AirKiss配网
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startWifiAirKissConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // The AirKiss start path has the same argument rules as startWifiEspTouchConfig: the SSID
        // is required, a missing password becomes empty, and forceStart must equal 1 to force.
        String wifiSsid = getJsonString(argsJsonObject, "wifiSsid");
        String wifiPassword = getJsonString(argsJsonObject, "wifiPassword");
        int forceStart = getJsonInt(argsJsonObject, "forceStart");

        if (wifiPassword == null) {
            wifiPassword = "";
        }

        if (wifiSsid == null) {
            String message = "开启Wi-Fi配网失败，参数错误！";
            callLSNCallback(callback, ErrCode_InvalidArgument, message, null);
            return;
        }

        // A forced start stops the running task. stopAirKiss clears the doing flag
        // unconditionally, so the check that follows passes.
        if (wifiAirKissWrapper.isDoing() && forceStart == 1) {
            wifiAirKissWrapper.stopAirKiss();
        }

        if (wifiAirKissWrapper.isDoing()) {
            String message = "当前已经处于配网模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
            return;
        } else {
            // A lost compare-and-set inside startAirKiss comes back as IllegalState and is
            // forwarded. Success only means the task was launched; the uuid is polled later.
            int ret = wifiAirKissWrapper.startAirKiss(wifiSsid, wifiPassword);
            if (ret != ErrCode_Success) {
                String message = "开启Wi-Fi配网失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 获取Wifi-AirKiss配网的结果
     * 若配网失败，可能需要重试一遍该函数。
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveWifiAirKissConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // The value is the uuid string that onReceiveMessage delivered for the current run, or
        // null if none arrived yet.
        String result = wifiAirKissWrapper.getAirKissResult();
        if (DEBUG) {
            //字符串可为null
            Log.d(TAG, "LSNStub-Wifi-retrieveAirKissConfig: " + String.valueOf(result));
        }

        if (result == null) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            // The reply is {"uuid":...} with the string exactly as received.
            dataJsonObject.put("uuid", result);
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * 停止Wifi-AirKiss配网
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopWifiAirKissConfig(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        wifiAirKissWrapper.stopAirKiss();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * Unlike the EspTouch wrapper, the AirKiss task is created and started on the calling thread.
     * Its listener callbacks update the result and the doing flag, guarded by the sequence number.
     */
    private static class WifiAirKissWrapper extends DoingWrapper {
        /**
         * Replaced at each start and read by stopAirKiss, so only the latest task can be
         * terminated.
         */
        private volatile AirKissTask airkissTask;
        private volatile String airkissResult;

        public int startAirKiss(String ssid, String password) {
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // Clearing the previous uuid ensures a poll after restarting cannot return the
                // earlier run's result.
                this.setAirKissResult(null);

                //随机生成一个字符
                char encodeChar = (char)(Math.random() * 127);
                // encodeChar above is in the range 0 to 126, because Math.random() is below 1 and
                // the cast truncates; for example, 0.5 × 127 = 63.5 becomes 63. currSn is read
                // after incrementSn, so the listeners are tied to this run.
                int currSn = this.getSn();

                if (DEBUG) {
                    Log.d(TAG, "LSNStub-Wifi-startAirKiss: ssid=" + ssid + ", password=******");
                }

                // A new task is built for each run. Its encoder receives the SSID, the password
                // and the random character.
                airkissTask = new AirKissTask();
                airkissTask.enableDebug(DEBUG)
                        .setEncoder(new AirKissEncoder(ssid, password, encodeChar))
                        .setTaskStateListener(new AirKissTask.TaskStateListener() {
                            @Override
                            public void taskStarted() {
                            }

                            @Override
                            public void taskStopped() {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-onAirKissStopped, currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // When the task stops, the doing flag is cleared only if this run
                                // is still the current one.
                                WifiAirKissWrapper.this.compareSnAndRunClearDoingMark(currSn);
                            }

                            @Override
                            public void onReceiveMessage(String uuid) {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-onAirKissResultReceived:" + uuid + ", currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // The uuid is stored and the doing flag cleared as one locked
                                // step, so once the result is visible the mode already reads as
                                // idle.
                                WifiAirKissWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                    @Override
                                    public void run() {
                                        WifiAirKissWrapper.this.setAirKissResult(uuid);
                                        WifiAirKissWrapper.this.setDoing(false);
                                    }
                                });
                            }
                        }).execute();

                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Terminates the latest task if one exists and always clears the doing flag, even if
         * terminate throws.
         */
        public int stopAirKiss() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-Wifi-stopAirKiss");
            }
            try {
                if (airkissTask != null) {
                    airkissTask.terminate();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        /**
         * Reads under the same lock the listener uses to store the result.
         */
        public String getAirKissResult() {
            synchronized (this) {
                return this.airkissResult;
            }
        }

        private void setAirKissResult(String result) {
            synchronized (this) {
                this.airkissResult = result;
            }
        }
    }

    /**
     * A single shared instance for every AirKiss request.
     */
    private static WifiAirKissWrapper wifiAirKissWrapper = new WifiAirKissWrapper();

    /**
     * Wi-Fi Ap配网扫描接口，扫描Launchpad设备信息(异步调用接口，使用retrieveWifiApScanned方法获取结果，使用stopWifiApScan方法停止接口的执行)
     * 开始Launchpad设备扫描
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startWifiApScan(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // An AP scan takes no parameters other than forceStart, which forces only when it equals
        // 1.
        int forceStart = getJsonInt(argsJsonObject, "forceStart");

        if (wifiApScanWrapper.isDoing() && forceStart == 1) {
            wifiApScanWrapper.stopScan();
        }

        // Even after a forced stop, a scan still marked as running yields IllegalState.
        // startScan's compare-and-set guards the race with another caller.
        if (wifiApScanWrapper.isDoing()) {
            String message = "当前已经处于AP配网扫描模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
        } else {
            int ret = wifiApScanWrapper.startScan();
            if (ret != ErrCode_Success) {
                String message = "开启AP配网扫描失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 停止AP配网Launchpad设备扫描
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopWifiApScan(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        wifiApScanWrapper.stopScan();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * 获取扫描到的Launchpad设备信息列表
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveWifiApScanned(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // getRecords always returns an array, possibly empty, that is copied under the lock, so it
        // can be walked without holding it.
        UdpScanRecord[] result = wifiApScanWrapper.getRecords();
        if (DEBUG) {
            Log.d(TAG, "LSNStub-Wifi-retrieveWifiApScanned: " + result.length);
        }

        if (result.length == 0) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            JSONArray items = new JSONArray();
            // Each record becomes one JSON object. bssid and security are omitted when null, and
            // signalDbm is included only when type is 0x01. Because type is always included, the
            // client can tell which fields to expect.
            for (UdpScanRecord record :
                    result) {
                JSONObject item = new JSONObject();
                item.put("ssid", record.ssid);
                if (record.bssid != null) {
                    item.put("bssid", record.bssid);
                }
                if (record.security != null) {
                    item.put("security", record.security);
                }
                item.put("signalLevel", record.signalLevel);
                if (record.type == 0x01) {
                    item.put("signalDbm", record.signalDbm);
                }

                item.put("ipAddress", record.ipAddress);
                item.put("port", record.port);
                item.put("hasEncryption", record.hasEncryption);
                item.put("type", record.type);

                items.put(item);
            }

            dataJsonObject.put("items", items);
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * Collects the devices found by an ApTask scan for the current run. The map is used to drop
     * duplicates, and the list keeps the discovery order used in the reply.
     */
    private static class WifiApScanWrapper extends DoingWrapper {
        private volatile ApTask apTask;
        /**
         * Both collections are read and changed only under the wrapper lock: through getRecords
         * and clearRecords, or inside compareSnAndRun for appendRecord.
         */
        private HashMap<String, UdpScanRecord> recordMap = new HashMap<String, UdpScanRecord>();
        private ArrayList<UdpScanRecord> recordList = new ArrayList<UdpScanRecord>();

        public int startScan() {
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // Records from the previous scan are dropped before the new run begins.
                this.clearRecords();

                final int currSn = this.getSn();
                if (DEBUG) {
                    Log.d(TAG, "LSNStub-Wifi-apScan: start");
                }

                // A new ApTask per scan. The listener below receives the discoveries and the stop
                // event.
                apTask = new ApTask();
                apTask.enableDebug(DEBUG)
                        .executeScan(new ApTask.ScanStateListener() {
                            @Override
                            public void operStarted() {
                            }

                            @Override
                            public void operStopped() {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apScanStopped, currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // The doing mark is cleared when the scan stops, unless a newer
                                // run has already begun.
                                WifiApScanWrapper.this.compareSnAndRunClearDoingMark(currSn);
                            }

                            @Override
                            public void onDiscovered(final UdpScanRecord record) {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apScanReceived:" + record.toString() + ", currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // Each discovery from the current run is appended and also clears
                                // the doing flag. The mode therefore reads as idle after the first
                                // discovery, while later discoveries with a matching sequence
                                // number are still appended until the next start.
                                WifiApScanWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                    @Override
                                    public void run() {
                                        WifiApScanWrapper.this.appendRecord(record);
                                        WifiApScanWrapper.this.setDoing(false);
                                    }
                                });
                            }
                        });

                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Terminates the scan task if one exists and always clears the doing flag, even if
         * terminate throws.
         */
        public int stopScan() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-Wifi-apScanStop");
            }
            try {
                if (apTask != null) {
                    apTask.terminate();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        /**
         * Returns a snapshot copy, so later appends do not change an array already handed out.
         */
        public UdpScanRecord[] getRecords() {
            synchronized (this) {
                return recordList.toArray(new UdpScanRecord[0]);
            }
        }

        /**
         * Clears the map and the list together so that they stay consistent.
         */
        private void clearRecords() {
            synchronized (this) {
                recordMap.clear();
                recordList.clear();
            }
        }

        /**
         * Has no lock of its own; it is called only from inside compareSnAndRun, which holds the
         * wrapper lock. Null and invalid records are skipped, and the first record per SSID wins.
         * For example, two records with ssid "X" leave only the first in the list.
         */
        private void appendRecord(UdpScanRecord record) {
            if (record != null && record.isValid() && !recordMap.containsKey(record.ssid)) {
                recordMap.put(record.ssid, record);
                recordList.add(record);
            }
        }
    }

    /**
     * A single shared instance for every AP scan request.
     */
    private static WifiApScanWrapper wifiApScanWrapper = new WifiApScanWrapper();

    /**
     * Wi-Fi Ap配网信息，用于查询指定Launchpad设备的信息(异步调用接口，使用retrieveWifiApInfo方法获取结果，使用stopWifiApInfo方法停止接口的执行)
     * 开始Launchpad设备信息查询
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startWifiApInfo(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Same start pattern as the scan: a forced stop when forceStart is 1, then IllegalState if
        // the mode is still running.
        int forceStart = getJsonInt(argsJsonObject, "forceStart");

        if (wifiApInfoWrapper.isDoing() && forceStart == 1) {
            wifiApInfoWrapper.stopInfo();
        }

        if (wifiApInfoWrapper.isDoing()) {
            String message = "当前已经处于AP信息查询模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
        } else {
            // IllegalState from a lost compare-and-set inside startInfo is forwarded unchanged.
            int ret = wifiApInfoWrapper.startInfo();
            if (ret != ErrCode_Success) {
                String message = "开启AP信息查询模式失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 停止AP配网Launchpad设备状态查询
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopWifiApInfo(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        wifiApInfoWrapper.stopInfo();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * 获取查询的Launchpad设备信息
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveWifiApInfo(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // Holds the last InfoRecord delivered for the current run, or null until one arrives.
        InfoRecord result = wifiApInfoWrapper.getInfo();
        if (DEBUG) {
            Log.d(TAG, "LSNStub-Wifi-retrieveWifiApInfo: " + (result == null ? " NULL" : result));
        }
        if (result == null) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            // lsid is always included; macAddr and model are added only when they are non-null.
            dataJsonObject.put("lsid", result.lsid);
            if (result.macAddr != null) {
                dataJsonObject.put("macAddr", result.macAddr);
            }
            if (result.model != null) {
                dataJsonObject.put("model", result.model);
            }
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * Keeps the single latest InfoRecord from an ApTask info query.
     */
    private static class WifiApInfoWrapper extends DoingWrapper {
        private volatile ApTask apTask;
        /**
         * Volatile because it is written by the listener inside compareSnAndRun and read by
         * getInfo without the lock.
         */
        private volatile InfoRecord record;

        public int startInfo() {
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // Clearing the previous record means retrieveWifiApInfo reports DataNotExist until
                // this run delivers one.
                this.record = null;

                final int currSn = this.getSn();
                if (DEBUG) {
                    Log.d(TAG, "LSNStub-Wifi-apInfo: start");
                }

                apTask = new ApTask();
                apTask.enableDebug(DEBUG)
                        .executeInfo(new ApTask.InfoStateListener() {
                            @Override
                            public void operStarted() {
                            }

                            @Override
                            public void operStopped() {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apInfoStopped, currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // Clears the doing mark on stop only for the current run.
                                WifiApInfoWrapper.this.compareSnAndRunClearDoingMark(currSn);
                            }

                            @Override
                            public void onDiscovered(final InfoRecord record) {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apInfoReceived:" + record.toString() + ", currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // The first record of the current run ends the mode. The record is
                                // stored and the doing flag cleared in one locked step, and a
                                // later record replaces it.
                                WifiApInfoWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                    @Override
                                    public void run() {
                                        WifiApInfoWrapper.this.record = record;
                                        WifiApInfoWrapper.this.setDoing(false);
                                    }
                                });
                            }
                        });

                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Terminates the info task if one exists and always clears the doing flag, even if
         * terminate throws.
         */
        public int stopInfo() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-Wifi-apInfoStop");
            }
            try {
                if (apTask != null) {
                    apTask.terminate();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        public InfoRecord getInfo() {
            return this.record;
        }
    }

    /**
     * A single shared instance for every AP info request.
     */
    private static WifiApInfoWrapper wifiApInfoWrapper = new WifiApInfoWrapper();

    /**
     * 设置Launchpad设备配网参数(异步调用接口，使用retrieveWifiApApply方法获取结果，使用stopWifiApApply方法停止接口的执行)
     * 开始设置Launchpad设备配网参数
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startWifiApApply(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // "item" must be a JSON object whose keys match UdpScanRecord's public fields; getJsonInst
        // converts it. A missing "password" is passed on as null.
        int forceStart = getJsonInt(argsJsonObject, "forceStart");
        UdpScanRecord item = getJsonInst(argsJsonObject, "item", UdpScanRecord.class);
        String pwd = getJsonString(argsJsonObject, "password");

        // item is null both when the key is absent and when conversion failed, for example because
        // of a missing key for a field that is not a String, int or boolean.
        if (item == null) {
            String message = "参数错误！";
            callLSNCallback(callback, ErrCode_InvalidArgument, message, null);
            return;
        }

        if (wifiApApplyWrapper.isDoing() && forceStart == 1) {
            wifiApApplyWrapper.stopApply();
        }

        if (wifiApApplyWrapper.isDoing()) {
            String message = "当前已经处于AP应用模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
        } else {
            // The converted item and the password go to ApTask.executeApply. A lost
            // compare-and-set returns IllegalState.
            int ret = wifiApApplyWrapper.startApply(item, pwd);
            if (ret != ErrCode_Success) {
                String message = "开启AP应用模式失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 停止AP配网Launchpad设备参数设置
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopWifiApApply(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        wifiApApplyWrapper.stopApply();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * 获取设置的Launchpad设备参数结果
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveWifiApApply(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // 10000 is the sentinel meaning no result has been received for the current run yet.
        int ret = wifiApApplyWrapper.getRet();
        if (DEBUG) {
            Log.d(TAG, "LSNStub-Wifi-retrieveWifiApApply: " + String.valueOf(ret));
        }
        // For example, a ret of 10000 gives DataNotExist, while any other value, including
        // negatives, gives success with {"ret":value}. What the values mean is defined by ApTask.
        if (ret == 10000) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ret", ret);
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * Runs one ApTask apply operation and keeps the integer it finishes with.
     */
    private static class WifiApApplyWrapper extends DoingWrapper {
        private volatile ApTask apTask;
        /**
         * Starts at the 10000 sentinel. Volatile because the listener writes it and getRet reads
         * it without the lock.
         */
        private volatile int ret = 10000;
        public int startApply(UdpScanRecord item, String pwd) {
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // Reset to the sentinel at each start so an earlier run's code cannot be polled.
                this.ret = 10000;

                final int currSn = this.getSn();
                if (DEBUG) {
                    Log.d(TAG, "LSNStub-Wifi-apApply: start");
                }

                apTask = new ApTask();
                apTask.enableDebug(DEBUG)
                        .executeApply(new ApTask.ApplyStateListener() {
                            @Override
                            public void operStarted() {
                            }

                            @Override
                            public void operStopped() {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apApplyStopped, currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // The stop event clears the doing mark unless a newer run has
                                // begun, leaving ret at the sentinel if no result came.
                                WifiApApplyWrapper.this.compareSnAndRunClearDoingMark(currSn);
                            }

                            @Override
                            public void onFinished(final int ret) {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-Wifi-apApplyFinished:" + ret);
                                }
                                // The finishing code is stored, and the mode marked idle, only for
                                // the run that started this task.
                                WifiApApplyWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                    @Override
                                    public void run() {
                                        WifiApApplyWrapper.this.ret = ret;
                                        WifiApApplyWrapper.this.setDoing(false);
                                    }
                                });
                            }
                        }, item, pwd);

                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Terminates the apply task if one exists and always clears the doing flag, even if
         * terminate throws.
         */
        public int stopApply() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-Wifi-apApplyStop");
            }
            try {
                if (apTask != null) {
                    apTask.terminate();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        public int getRet() {
            return this.ret;
        }
    }

    /**
     * A single shared instance for every AP apply request.
     */
    private static WifiApApplyWrapper wifiApApplyWrapper = new WifiApApplyWrapper();


    /**
     * UDP广播义工助手开始接口 (异步调用接口，使用retrieveSearchAgtResult方法获取结果，使用stopSearchAgt方法停止接口的执行)
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void startSearchAgt(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // The agent search takes only forceStart, which forces when it equals 1.
        int forceStart = getJsonInt(argsJsonObject, "forceStart");

        if (udpSearchAgtWrapper.isDoing() && forceStart == 1) {
            udpSearchAgtWrapper.stopSearch();
        }

        if (udpSearchAgtWrapper.isDoing()) {
            String message = "当前已经处于配网模式！";
            callLSNCallback(callback, ErrCode_IllegalState, message, null);
        } else {
            // IllegalState from a lost compare-and-set inside startSearch is forwarded unchanged.
            int ret = udpSearchAgtWrapper.startSearch();
            if (ret != ErrCode_Success) {
                String message = "开启智慧中心配网失败，请重新尝试！";
                callLSNCallback(callback, ret, message, null);
            } else {
                callLSNCallback(callback, ErrCode_Success, null, null);
            }
        }
    }

    /**
     * 获取义工助手的搜索结果
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void retrieveSearchAgtResult(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        // A snapshot array that is empty when nothing was found or after stopSearch cleared the
        // list.
        UdpSearchAgtTask.UdpSearchAgtRecord[] result = udpSearchAgtWrapper.getResult();
        if (DEBUG) {
            Log.d(TAG, "LSNStub-UdpSearchAgt-retrieveSearchAgtResult: " + result.length);
        }

        if (result.length == 0) {
            callLSNCallback(callback, ErrCode_DataNotExist, "NotExistResult", null);
        } else {
            JSONObject dataJsonObject = new JSONObject();
            JSONArray items = new JSONArray();
            for (UdpSearchAgtTask.UdpSearchAgtRecord record :
                    result) {
                JSONObject item = new JSONObject();
                // agtId is always included; name, mod and address are added only when they are
                // non-null.
                item.put("agtId", record.agtId);
                if (record.name != null) {
                    item.put("name", record.name);
                }
                if (record.mod != null) {
                    item.put("mod", record.mod);
                }
                if (record.address != null) {
                    item.put("address", record.address);
                }

                items.put(item);
            }

            dataJsonObject.put("items", items);
            callLSNCallback(callback, ErrCode_Success, null, dataJsonObject);
        }
    }

    /**
     * 停止义工助手搜索操作
     * @param ctx LSN上下文
     * @param argsJsonObject 调用参数JSON对象
     * @param callback 异步调用回调函数
     * @throws Exception 调用异常
     */
    public static void stopSearchAgt(LSNContext ctx, JSONObject argsJsonObject, LSNCallback callback) throws Exception {
        udpSearchAgtWrapper.stopSearch();
        callLSNCallback(callback, ErrCode_Success, null, null);
    }

    /**
     * Collects every agent record found by a UdpSearchAgtTask run. Unlike the AP wrappers,
     * discoveries do not clear the doing flag; only the stop event does.
     */
    private static class UdpSearchAgtWrapper extends DoingWrapper {
        private volatile UdpSearchAgtTask searchAgtTask;
        /**
         * The reference is never reassigned; the list's contents are changed only while holding
         * the wrapper lock.
         */
        private volatile ArrayList<UdpSearchAgtTask.UdpSearchAgtRecord> records = new ArrayList<UdpSearchAgtTask.UdpSearchAgtRecord>();

        public int startSearch() {
            if (this.compareDoingAndSet(false, true)) {
                //同步Sn
                this.incrementSn();
                // The previous run's results are cleared before the new task starts.
                this.clearResult();

                final int currSn = this.getSn();
                if (DEBUG) {
                    Log.d(TAG, "LSNStub-UdpSearchAgt-start");
                }

                searchAgtTask = new UdpSearchAgtTask();
                searchAgtTask.enableDebug(DEBUG)
                        .setTaskStateListener(new UdpSearchAgtTask.TaskStateListener() {
                            @Override
                            public void taskStarted() {
                            }

                            @Override
                            public void taskStopped() {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-UdpSearchAgt-onTaskStopped, currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // The stop event clears the doing mark unless a newer run has
                                // begun.
                                UdpSearchAgtWrapper.this.compareSnAndRunClearDoingMark(currSn);
                            }

                            @Override
                            public void onDiscovered(final UdpSearchAgtTask.UdpSearchAgtRecord record) {
                                if (DEBUG) {
                                    Log.e(TAG, "LSNStub-UdpSearchAgt-onDiscovered:" + record + ", currentSn:" + currSn + ", thisSn:" + getSn());
                                }
                                // Records are appended without removing duplicates, under the
                                // wrapper lock held by compareSnAndRun, and only for the current
                                // run.
                                UdpSearchAgtWrapper.this.compareSnAndRun(currSn, new Runnable() {
                                    @Override
                                    public void run() {
                                        records.add(record);
                                    }
                                });
                            }
                        }).execute();

                return ErrCode_Success;
            }

            return ErrCode_IllegalState;
        }

        /**
         * Unlike the other stop methods, this one also discards the collected records, so a
         * retrieve after stopping returns DataNotExist.
         */
        public int stopSearch() {
            if (DEBUG) {
                Log.d(TAG, "LSNStub-UdpSearchAgt-stop");
            }
            try {
                if (searchAgtTask != null) {
                    searchAgtTask.terminate();
                }

                // If terminate throws, this clearing is skipped, but the finally block still marks
                // the search idle.
                this.clearResult();
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                this.setDoing(false);
            }

            return ErrCode_Success;
        }

        /**
         * Copies under the lock, so the caller receives a stable array.
         */
        public UdpSearchAgtTask.UdpSearchAgtRecord[] getResult() {
            synchronized (this) {
                return records.toArray(new UdpSearchAgtTask.UdpSearchAgtRecord[0]);
            }
        }

        private void clearResult() {
            synchronized (this) {
                records.clear();
            }
        }
    }

    /**
     * A single shared instance for every agent search request.
     */
    private static UdpSearchAgtWrapper udpSearchAgtWrapper = new UdpSearchAgtWrapper();

    /**
     * 在主线程中回调结果，非主线程调用时投递到主线程执行
     */
    private static void callLSNCallback(final LSNCallback callback, final int resultCode, final String resultMessage, final JSONObject resultData) {
        // A null callback makes the operation fire-and-forget; its outcome is discarded.
        if (callback == null) {
            return;
        }
        // On the main thread the callback runs synchronously, before the dispatched method
        // returns. Any exception it throws is swallowed so that it cannot abort the operation.
        if (MiscUtils.isMainThread()) {
            try {
                callback.onFinish(constructRespJsonObject(resultCode, resultMessage, resultData));
            } catch (Exception exp) {
            }
        } else {
            // From a worker thread the call is posted to the main handler, and the reply object is
            // built only when the posted task runs.
            MiscUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onFinish(constructRespJsonObject(resultCode, resultMessage, resultData));
                    } catch (Exception exp) {
                    }
                }
            });
        }
    }

    /**
     * 方法名用于校验接口名，若没有，表示不支持该接口
     */
    private static Method findCallMethod(String method) {
        // A null name, such as when "__method__" is missing, never matches.
        if (method == null) {
            return null;
        }
        try {
            // Only methods declared in LSNStub itself are searched; inherited ones are not.
            Method[] methods = LSNStub.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method tmp = methods[i];
                // Each of the following filters must pass. For example, "getVersion" passes all of
                // them, while "callLSNCallback" and "getContext" fail because they are private.
                if (!method.equals(tmp.getName())) {
                    continue;
                }
                int modifiers = tmp.getModifiers();
                if ((modifiers & Modifier.PUBLIC) == 0 || (modifiers & Modifier.STATIC) == 0) {
                    continue;
                }
                if (tmp.getReturnType() != Void.TYPE) {
                    continue;
                }

                Class<?>[] parameterTypes = tmp.getParameterTypes();
                // The parameters must be exactly (LSNContext, JSONObject, LSNCallback), in that
                // order, which is the shape every dispatched operation uses.
                if (parameterTypes == null || parameterTypes.length != 3 ||
                        LSNContext.class != parameterTypes[0] || JSONObject.class != parameterTypes[1]
                        || LSNCallback.class != parameterTypes[2]) {
                    continue;
                }

                // Java forbids two methods with the same name and parameter types, so at most one
                // method can pass, and the order of getDeclaredMethods does not matter.
                return tmp;
            }
            return null;
        } catch (Exception exp) {
            // Any reflection error becomes null, which call reports as method-not-found.
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Every operation that needs a Context obtains it here.
     */
    private static Context getContext() {
        return MiscUtils.getContext();
    }

    /**
     * Returns null both for a missing key and for any failure, including a null jsonObject, so
     * callers treat absent and unreadable the same.
     */
    private static String getJsonString(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            return jsonObject.getString(key);
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false for a missing key or any failure; getJsonInst uses it for boolean fields.
     */
    private static boolean getJsonBool(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return false;
            }
            return jsonObject.getBoolean(key);
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Returns -1 for a missing key or any failure. Callers test for the value 1 (forceStart,
     * debug), so a missing key reads as off.
     */
    private static int getJsonInt(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return -1;
            }
            return jsonObject.getInt(key);
        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns -1 for a missing key or any failure, with the same convention as getJsonInt.
     */
    private static long getJsonLong(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return -1;
            }
            return jsonObject.getLong(key);
        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds an instance of clazz and fills its public instance fields from the same-named keys of
     * the sub-object under key. It returns null if the key is missing or any step throws.
     */
    private static <T> T getJsonInst(JSONObject jsonObject, String key, Class<T> clazz) {
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            // Requires an accessible no-argument constructor; otherwise the exception leads to a
            // null return.
            T inst = clazz.newInstance();
            JSONObject subObj = jsonObject.getJSONObject(key);
            // getDeclaredFields covers only fields declared in clazz itself, not in its
            // superclasses.
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                    // Missing keys get defaults: null for String, -1 for int and false for
                    // boolean.
                    if (field.getType().equals(String.class)) {
                        field.set(inst, getJsonString(subObj, field.getName()));
                    } else if (field.getType().equals(int.class)) {
                        field.setInt(inst, getJsonInt(subObj, field.getName()));
                    } else if (field.getType().equals(boolean.class)) {
                        field.setBoolean(inst, getJsonBool(subObj, field.getName()));
                    } else {
                        // Any other field type receives the raw JSON value. A missing key makes
                        // get throw, so the whole conversion returns null, and so does a value
                        // whose type does not fit the field.
                        field.set(inst, subObj.get(field.getName()));
                    }
                }
            }
            return inst;
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the reply shape that every callback receives. For example, code -4 with
     * "NotExistResult" and no data gives {"code":-4,"message":"NotExistResult"}.
     */
    private static JSONObject constructRespJsonObject(int resultCode, String resultMessage, JSONObject resultData) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("code", resultCode);
            // "message" is always present: a null or empty message becomes "".
            if (resultMessage != null && resultMessage.length() > 0) {
                jsonObj.put("message", resultMessage);
            } else {
                jsonObj.put("message", "");
            }
            // "data" is omitted when resultData is null, so clients must check for the key.
            if (resultData != null) {
                jsonObj.put("data", resultData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * The run-control base used by every wrapper. The doing flag allows one run at a time, and the
     * sequence number, bumped at each start, lets callbacks detect that their run has been
     * superseded.
     */
    private static class DoingWrapper {
        /**
         * Starts at 1, so the first start moves it to 2. If it overflows, values still differ
         * between consecutive runs, which is all the equality checks need.
         */
        private int sn = 1;
        /**
         * Atomic so that compareDoingAndSet can claim a run without taking the wrapper lock.
         */
        private AtomicBoolean doing = new AtomicBoolean(false);

        protected int getSn() {
            synchronized (this) {
                return this.sn;
            }
        }

        protected void incrementSn() {
            synchronized (this) {
                this.sn = this.sn + 1;
            }
        }

        /**
         * The runnable executes while the lock is held, so a concurrent incrementSn in a new start
         * waits for it. This is what keeps a stale result from landing after a restart. Runnables
         * passed here need to finish quickly.
         */
        protected boolean compareSnAndRun(int expectSn, Runnable runnable) {
            synchronized (this) {
                if (this.sn == expectSn) {
                    runnable.run();
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Shortcut used by the stop listeners: clears the doing flag only if expectSn is still
         * current.
         */
        protected void compareSnAndRunClearDoingMark(final int expectSn) {
            this.compareSnAndRun(expectSn, new Runnable() {
                @Override
                public void run() {
                    DoingWrapper.this.setDoing(false);
                }
            });
        }

        public boolean isDoing() {
            return doing.get();
        }

        /**
         * Used with (false, true) by every start method, so only one caller can claim an idle
         * wrapper.
         */
        protected boolean compareDoingAndSet(boolean expect, boolean update) {
            return doing.compareAndSet(expect, update);
        }

        /**
         * Unconditional; the stop methods use it directly, without any sequence check.
         */
        protected void setDoing(boolean doing) {
            this.doing.set(doing);
        }
    }
}
