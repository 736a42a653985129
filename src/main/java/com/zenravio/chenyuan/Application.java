/*
 * Hosts the game on top of the adapter layer: it builds the GameScene, answers script function
 * calls in invokeFunction and forwards lifecycle events to a Platform. Actions passed to putAction
 * are queued under a lock and drained in the next beforeUpdateFrame, so handleAction runs there,
 * not in the caller of putAction. Two worker threads are created on first use: UrlNotifier sends
 * queued URLs through AdaHTTP one at a time, and AudioRecorder captures microphone PCM into memory
 * and writes it ADPCM-encoded to a file on stop. Both are shut down and joined in onDestroy.
 */
package com.zenravio.chenyuan;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.Manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.Checksum;
import common.SaveStorage;
import common.ScriptValue;

import core.ObjQueue;
import core.ObjVector;

import engine.Settings;

import game.AdpcmEncoder;
import game.GameScene;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplicationImp implements  Actionable {
    protected GameScene gameManager;
    protected Platform platform;
    /**
     * Static, so it is shared by all instances; set to 2 by handleError and returned by one of the
     * script functions.
     */
    public static int status;
    /**
     * Uses none of its arguments; any reported error, fatal or not, only sets status to 2.
     */
    protected void handleError(int code, String tag, boolean fatal, String msg) {
        status = 2;
    }

    /**
     * Returns 0 when no network is connected, 1 for a mobile connection and 2 for Wi-Fi. Any other
     * connected type, such as Ethernet, also gives 0.
     */
    public int getNetworkType() {
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            netType = 0;
        } else {
            String type = networkInfo.getTypeName();
            if(type.equalsIgnoreCase("MOBILE")) netType = 1;
            if(type.equalsIgnoreCase("WIFI")) netType = 2;
        }
        return  netType;
    }

    protected UrlNotifier urlNotifier;
    /**
     * A single worker thread sends queued URLs in FIFO order; urls serves as both the lock and the
     * monitor that enqueue and shutdown notify.
     */
    class UrlNotifier implements Runnable {
        private LinkedList<String> urls;
        private boolean running;
        private Thread worker;

        public UrlNotifier() {
            this.urls = new LinkedList<String> ();
            this.running = true;
            this.worker = new Thread(this);
            this.worker.start();
        }

        /**
         * Blocks the worker for the whole request, so later URLs wait until this one returns.
         */
        private void notifyUrl(String url) {
            System.out.println("notify url " + url);
            AdaHTTP.httpNotify(url);
            System.out.println("notify ok");
        }

        /**
         * The flag is cleared before notifying, so a waiting worker wakes, sees it and exits; a
         * worker about to wait sees it under the lock and does not wait. join blocks until any
         * request in flight finishes.
         */
        public void shutdown() {
            running = false;
            try {
                synchronized (urls) {
                    urls.notify();
                }
                worker.join();
            } catch (Exception ex) { }

        }

        /**
         * Callable from any thread, since the list is only touched under its lock; notify wakes
         * the worker if it is waiting on an empty queue.
         */
        public void enqueue(String url) {
            synchronized (urls) {
                urls.addLast(url);
                urls.notify();
            }
        }

        @Override
        public void run() {
            System.out.println("httpNotify start");
            // URLs still queued when running turns false are dropped, not sent.
            while(running) {
                String url = null;
                try {
                    synchronized (urls) {
                        if (urls.size() > 0) {
                            url = urls.removeFirst();
                        } else if (running) {
                            urls.wait();
                        }
                    }
                } catch (Exception ex) {
                }
                // The request is sent outside the lock, so enqueue is not blocked while it runs.
                if (url != null) notifyUrl(url);
            }
            System.out.println("httpNotify stop");
        }
    }

    /**
     * Filled by putAction and emptied by beforeUpdateFrame; the queue itself is their shared lock.
     */
    protected ObjQueue pendingActions = new ObjQueue();
    /**
     * args[0] names the action; InitializeConfig carries the rest as triples of key, type and
     * value, and unrecognised action names are ignored.
     */
    public void handleAction(Object[] args) {
        System.out.println("doAction " + Arrays.toString(args));
        String action = (String) args[0];
        if (action.equals("InitializeConfig")) {
            // E.g. {"InitializeConfig", "Music", "Boolean", "true", "Level", "Number", "3"} stores
            // Music=true, then Level=3. An unknown type is skipped. A trailing group shorter than
            // three throws ArrayIndexOutOfBoundsException, and a non-integer Number value throws
            // NumberFormatException.
            for (int i = 1; i < args.length; i += 3) {
                String key = (String) args[i + 0];
                String type = (String) args[i + 1];
                String value = (String) args[i + 2];
                if (type.equals("Boolean")) {
                    Settings.putBoolean(key, Boolean.parseBoolean(value));
                } else if (type.equals("Number")) {
                    Settings.putInt(key, Integer.parseInt(value));
                } else if (type.equals("String")) {
                    Settings.putString(key, value);
                }
            }
        } else if (action.equals("RestartGame")) {
            gameManager.initState();
        } else if (action.equals("ExitGame")) {
            gameManager.exit();
        }
    }

    protected AudioRecorder recorder;
    /**
     * A record thread plus the state for one recording at a time. The recorder's own monitor
     * guards audioRecord, audioBuffer and the recording flag between that thread and callers of
     * start and stop.
     */
    class AudioRecorder implements Runnable {
        private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private final int sampleRate = 11025;
        /**
         * 30 seconds of 16-bit mono at 11025 Hz: 11025 * 2 * 30 = 661500 bytes.
         */
        private final int bufferLimit = sampleRate * 2 * 30;
        private boolean running = true;
        private boolean recording;
        private int bufferSize;
        private AudioRecord audioRecord;
        private ByteArrayOutputStream audioBuffer;
        private byte[] chunk;
        private String filePath;
        private float volume;
        private Thread recordThread;

        public AudioRecorder() {
            // Twice the minimum buffer size the platform reports for this rate and format; chunk
            // has the same size, so one read returns at most this many bytes.
            bufferSize = 2 * AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioBuffer = new ByteArrayOutputStream(bufferLimit);
            chunk = new byte[bufferSize];

            recordThread = new Thread(this);
            recordThread.start();
        }

        /**
         * Runs on the record thread. When not recording it waits for start or shutdown to notify,
         * unless shutdown has already cleared running, then returns so run() can re-check running.
         */
        private void readChunk() throws Exception {
            synchronized (this) {
                if (!recording) {
                    if (running) this.wait();
                    return;
                }
                // Blocks for up to one chunk while holding the lock, so start and stop wait until
                // the read ends.
                int s = audioRecord.read(chunk, 0, chunk.length);
                // E.g. with 660000 bytes buffered, a 2000-byte chunk gives 662000 >= 661500 and is
                // dropped, while recording stays on.
                if (audioBuffer.size() + s >= bufferLimit) {
                    // Buffer full: further audio is discarded.
                } else if (s < 1) {
                    // A zero or negative count, which is how AudioRecord reports errors, ends the
                    // recording; the buffered audio is kept for stop.
                    recording = false;
                } else {
                    audioBuffer.write(chunk, 0, s);
                }
            }
        }

        /**
         * chunk is overwritten by every read, so this reflects the most recent chunk only.
         */
        public int readSample() {
            // The first 16-bit sample, little-endian and signed, e.g. 0x12, 0x34 gives 0x3412 =
            // 13330. The result ranges from -32768 to 32767.
            return (short) (chunk[1] << 8 | chunk[0] & 255);
        }

        /**
         * Any previous recorder is released first, under the lock, so a read in progress ends
         * before it. A failure releases the new recorder and leaves filePath null, so a later
         * stop() returns false.
         */
        public synchronized boolean start(String fname, float vol) {
            try {
                if (audioRecord != null) audioRecord.release();
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, channelConfig, audioFormat, bufferSize);
                audioRecord.startRecording();
                // Clears audio left from a previous recording before new bytes arrive.
                audioBuffer.reset();
                filePath = fname;
                volume = vol;
            } catch (Exception e) {
                if (audioRecord != null) audioRecord.release();
                filePath = null;
                return false;
            }
            // Setting recording and notifying wakes the record thread parked in readChunk.
            synchronized (this) {
                recording = true;
                this.notify();
            }
            return true;
        }

        /**
         * Returns false when nothing is recording or start failed. Otherwise it encodes the whole
         * buffer with AdpcmEncoder at the recording's rate and volume and writes it to the file
         * given to start. The recorder is released and filePath cleared whether or not encoding or
         * writing succeeds.
         */
        public boolean stop() {
            if (!recording || filePath == null) {
                return false;
            }
            // Clearing the flag first makes the record thread stop appending once the current read
            // releases the lock.
            recording = false;
            try {
                synchronized (this) {
                    byte[] data = new AdpcmEncoder().encode(audioBuffer.toByteArray(), sampleRate, volume);
                    AdaIO.setFileContent(filePath, data, false);
                }
            } catch(Exception e) {
                return false;
            } finally {
                audioRecord.release();
                audioRecord = null;
                filePath = null;
            }
            return true;
        }

        public void shutdown() {
            running = false;
            try {
                synchronized (this) {
                    this.notify();
                }
                recordThread.join();
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            System.out.println("Recording start");
            while(running) {
                try {
                    readChunk();
                } catch (Exception e) { }
            }
            // Saves a recording still in progress when shutdown ends the loop; with nothing
            // recording this just returns false.
            stop();
            System.out.println("Recording stop");
        }
    }

    /**
     * Creates the platform; the lifecycle callbacks below skip forwarding while it is null.
     */
    @Override
    public void initMoudle() {
        platform = new Platform(this, this);
    }

    @Override
    public Manager getManager(AdaContext adc) {
        // Stored before the GameScene is constructed, so both settings are present when its
        // constructor runs; OS is always 1 here.
        Settings.putInt("Quality", getDeviceLevel());
        Settings.putInt("OS", 1);
        gameManager = new GameScene(this, adc);
        return gameManager;
    }

    @Override
    public void beforeUpdateFrame() {
        // Runs each queued action in arrival order before the frame update; putAction callers
        // block while the drain holds the lock.
        synchronized (pendingActions) {
            while(pendingActions.size() > 0) {
                Object[] args = (Object[]) pendingActions.removeFirst();
                handleAction(args);
            }
        }
    }

    @Override
    public void putAction(Object[] args) {
        synchronized (pendingActions) { pendingActions.appendLast(args); }
    }

    /**
     * Converts an array-typed script value into an Object[] with one toString result per element;
     * any other type gives null.
     */
    private Object[] toStringArray(ScriptValue in) {
        // type 5 holds an array of values
        if (in.getType() != 5) {
            return null;
        }
        ObjVector args = in.getArray();
        Object[] ret =new Object[args.size()];
        for (int i = 0; i < args.size(); i++) {
            ScriptValue arg = (ScriptValue) args.get(i);
            ret[i] = arg.toString();
        }
        return ret;
    }

    /**
     * The reverse of toStringArray: each element must be a String or the cast throws
     * ClassCastException, and a null args throws NullPointerException.
     */
    private ScriptValue wrapArgs(Object[] args) {
        ObjVector vec = new ObjVector();
        for (int i = 0; i < args.length; i++) {
            vec.append(new ScriptValue((String) args[i]));
        }
        return new ScriptValue(vec);
    }

    /**
     * Falls back to fifteen zeros when the device ID is null, shorter than 15 characters, or
     * reading it throws, for example a SecurityException without the phone-state permission.
     */
    public String getImei() {
        try {
            final TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String deviceId = telephonyMgr.getDeviceId();
            if (deviceId == null || deviceId.length() < 15) {
                throw new RuntimeException();
            }
            return deviceId;
        } catch (Exception ex) {
            return "000000000000000";
        }
    }

    /**
     * Colons become dashes, e.g. aa:bb:cc:dd:ee:ff gives aa-bb-cc-dd-ee-ff; any failure, including
     * a null address, gives the all-zero form.
     */
    public String getMacAddress() {
        try {
            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            return wifiMgr.getConnectionInfo().getMacAddress().replaceAll(":", "-");
        } catch (Exception e) {
            return "00-00-00-00-00-00";
        }
    }

    /**
     * The stored ID is bound to the device by a checksum of uid plus a salt made of the build
     * serial and IMEI. When the storage does not open, a new random UUID and its checksum are
     * saved. When it opens and the checksum no longer matches, the file is deleted and the method
     * calls itself again. Any exception gives an empty string.
     */
    public String getUniqueId() {
        String salt = Build.SERIAL + getImei();
        try {
            if (!SaveStorage.open("uniqueid")) {
                String uid = UUID.randomUUID().toString();
                String md5 = new String(Checksum.md5(uid + salt));
                SaveStorage.put("md5", new ScriptValue(md5));
                SaveStorage.put("uid", new ScriptValue(uid));
                SaveStorage.save();
                return uid;
            } else {
                SaveStorage.load();
                String md5 = SaveStorage.get("md5").getString();
                String uid = SaveStorage.get("uid").getString();
                if (!Checksum.md5(uid + salt).equals(md5)) {
                    SaveStorage.deleteFile();
                    return getUniqueId();
                }
                return uid;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Rates the device 1 or 0 from CPU 0's maximum clock, read in kHz from sysfs through cat. E.g.
     * 1800000 / 1000 = 1800 MHz, which is at least 1600 and gives 1. A slower CPU still gives 1 on
     * API level 18 or newer. An unreadable or unparsable value skips both checks and gives 0.
     */
    public int getDeviceLevel() {
        try {
            String[] cmd = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            InputStream is = process.getInputStream();
            byte[] buf = new byte[24];
            String s = "";
            while (is.read(buf) != -1) {
                s += new String(buf);
            }
            is.close();
            // trim strips the newline and the NUL characters left in the unfilled part of buf.
            int freq = Integer.parseInt(s.trim()) / 1000;
            if (freq >= 1600) return 1;
            if (Build.VERSION.SDK_INT >= 18) return 1;
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    protected void exitConfirm() {
        // With AppWillCheckExit set, the exit decision goes to the platform as an Exit action
        // instead of the default confirmation.
        if (Settings.getBoolean("AppWillCheckExit")) {
            platform.doAction("Exit", null);
        } else {
            super.exitConfirm();
        }
    }

    public int getAvailableMemory() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Converts bytes to MiB by integer division, e.g. 1610612736 gives 1536; any failure
            // gives 0.
            long available = mi.availMem / 1024 / 1024; //M
            return (int) available;
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Longitude comes first, e.g. "10.5,20.25"; with no cached network fix the result is an empty
     * string.
     */
    public String getLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null) {
            return loc.getLongitude() + "," + loc.getLatitude();
        }
        return "";
    }

    @Override
    public boolean invokeFunction(String name, Object inp, Object rst) {
        ScriptValue[] args = (ScriptValue[]) inp;
        ScriptValue ret = (ScriptValue) rst;
        // Script functions are dispatched by the hash code of their name.
        switch (name.hashCode()) {
            case 1958493066:
                ret.setString(getMacAddress());
                break;
            case -1626702538:
                ret.setNumber(platform.getState());
                break;
            case -542156326:
                ret.setValue(wrapArgs(platform.getResult()));
                break;
            case -65120089:
                // args[0] names the platform action and args[1] must be an array value; any other
                // type reaches doAction as null.
                platform.doAction(args[0].getString(), toStringArray(args[1]));
                break;
            case 472058909:
                ret.setString(getImei());
                break;
            case 491580797:
                ret.setString(getUniqueId());
                break;
            case 2104323444:
                ret.setNumber(getAvailableMemory()); //M
                break;
            case 44414001:
                ret.setNumber(1);
                break;
            case -672117178:
                // The recorder and its thread are created by the first start call; the stop and
                // sample cases use recorder without creating it.
                if(recorder == null) recorder = new AudioRecorder();
                ret.setBoolean( recorder.start(args[0].getString(), args[1].toFloat()) );
                break;
            case -1972506140:
                ret.setBoolean(recorder.stop());
                break;
            case 1716809025:
                ret.setNumber(recorder.readSample());
                break;
            case -1990370973:
                // The notifier is created on first use, and each URL is queued for its thread, so
                // this case returns before the request is sent.
                if (urlNotifier == null) urlNotifier = new UrlNotifier();
                urlNotifier.enqueue(args[0].getString());
                break;
            case -849777381:
                ret.setString("");
                break;
            case 1244088860:
                ret.setString(getLocation());
                break;
            case -2031559549:
                ret.setNumber(getNetworkType());
                break;
            case 2054217684:
                // The four script arguments are converted and passed through, though handleError
                // reads none of them.
                handleError(args[0].toInt(), args[1].getString(), args[2].isTrueBoolean(), args[3].getString());
                break;
            case 1482933689:
                ret.setNumber(status);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (platform != null) platform.doAction("Result", new Object[] { requestCode, resultCode, data });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (platform != null) platform.doAction("Pause", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (platform != null) platform.doAction("Resume", null);
    }

    /**
     * Start, Stop and Intent are forwarded here in addition to the events MainActivity forwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (platform != null) platform.doAction("Start", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (platform != null) platform.doAction("Stop", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (platform != null) platform.doAction("Intent", new Object[] { intent });
    }

    /**
     * The platform receives Destroy first. Both workers are then stopped and joined, so this waits
     * for an in-flight URL request and for a pending recording to be saved before super.onDestroy
     * runs.
     */
    @Override
    public void onDestroy() {
        if (platform != null) platform.doAction("Destroy", null);
        if (urlNotifier != null) urlNotifier.shutdown();
        if (recorder != null) recorder.shutdown();
        super.onDestroy();
    }
}
