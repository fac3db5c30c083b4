/*
 * Hosts the Flutter UI and serves its "mini_ch34x_plugin" method channel. Write calls send hex,
 * text or Base64 payloads to the current USB serial device through the UartManager singleton.
 * config opens the first enumerated device and sets its baud rate, and two more calls run AES in
 * CBC mode with zero padding over Base64 data. Incoming serial data reaches Dart through
 * readHandler, which forwards each hex string as an "onRead" call, either once per asynchronous
 * callback or as one collected reply after a synchronous write. The usbDevice field is the shared
 * current device: config and attach or detach events change it, and every write uses it.
 */
package com.cynofen.lorawan.ch34x;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.crypto.symmetric.AES;

import common.HexConverter;
import common.LogUtil;

import exception.NoPermissionException;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import listener.UsbStateListener;

import messaging.MethodCall;
import messaging.MethodChannel;

import permission.PermissionHelper;

import uart.UartManager;

public class MainActivity extends FlutterActivity {

    /**
     * An MD5 digest is 16 bytes, so the cipher gets a 128-bit AES key derived from the literal.
     */
    static final byte[] aesKey = MD5.create().digest("key-seed-placeholder");
    /**
     * CBC needs a 16-byte IV; the literal has 16 ASCII characters, which getBytes turns into 16
     * bytes.
     */
    static final byte[] aesIv = "iv-placeholder16".getBytes();
    /**
     * One cipher instance is shared by every encrypt and decrypt call; with zero padding the
     * plaintext is filled with zero bytes up to a multiple of 16.
     */
    static final AES cipher = new AES(Mode.CBC, Padding.ZeroPadding, aesKey, aesIv);
    private MethodChannel channel;

    Integer baudRate;
    UsbDevice usbDevice;
    /**
     * Running total of the characters in the encoded strings delivered asynchronously; it is never
     * reset, so it grows across sends for the life of the activity.
     */
    int asyncReadCount = 0;
    /**
     * Built with the no-argument constructor, so messages are handled on the thread that created
     * the activity. what 1 carries asynchronous data and what 2 a synchronous reply; both forward
     * the string through channel, which therefore must already be set by configureFlutterEngine.
     */
    @SuppressLint("HandlerLeak")
    private final Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String obj = (String) msg.obj;
            String logStr;
            // A null payload is dropped without logging or forwarding; a message with any other
            // what value is still forwarded but not logged.
            if (obj != null) {
                if (msg.what == 1) {
                    asyncReadCount += obj.length();
                    logStr = String.format("异步获取(%s):%s", asyncReadCount, obj);
                    LogUtil.debug(logStr);
                } else if (msg.what == 2) {
                    logStr = String.format("同步获取(%s):%s", obj.length(), obj);
                    LogUtil.debug(logStr);
                }
                channel.invokeMethod("onRead", obj);
            }
        }
    };

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String str = (String) call.argument("str");
        // Only an explicit Boolean true selects asynchronous mode; a missing or non-boolean
        // argument means synchronous.
        boolean isAsync = Boolean.TRUE.equals(call.argument("async"));
        Object res = null;
        switch (call.method) {
            case "onWriteHex":
                String hex = (String) call.argument("content");

                int count = 0;
                if (hex != null) {
                    byte[] bytes = HexConverter.decode(hex);

                    count = sendBytes(usbDevice, bytes, isAsync);
                    LogUtil.info("发送数据Hex(" + count + ")：" + hex);
                }
                // The reply is true only when at least one byte was written; a missing content
                // argument answers false without touching the device.
                res = count > 0;
                break;
            case "onWriteTxt":
                String txt = (String) call.argument("content");

                count = 0;
                if (txt != null) {
                    byte[] bytes = txt.getBytes(StandardCharsets.UTF_8);

                    count = sendBytes(usbDevice, bytes, isAsync);
                    LogUtil.info("发送数据Txt(" + count + ")：" + txt);
                }
                res = count > 0;
                break;
            case "onWriteBase64":
                String base = (String) call.argument("content");

                count = 0;
                if (base != null) {
                    byte[] bytes = Base64.decode(base);

                    count = sendBytes(usbDevice, bytes, isAsync);

                    LogUtil.info("发送数据Base64(" + count + ")：" + Arrays.toString(bytes));
                }
                res = count > 0;
                break;
            case "enable":
                res = isUsbHostSupported();
                break;
            case "config":
                res = false;
                // The device is opened again if needed on every config call before the parameters
                // are applied; if opening or configuring throws, the reply stays false.
                baudRate = (Integer) call.argument("baudRate");
                System.out.println("波特率:" + baudRate);
                openFirstDevice();
                try {
                    res = UartManager.getInstance().setSerialParameter(usbDevice, 0, baudRate, 8, 1, 0, false);
                    LogUtil.info("config：" + res);
                } catch (Exception e) {
                    LogUtil.info(e.getMessage());
                }
                break;
            case "aesEncryptZero":
                if (aesIv == null || aesKey == null || str == null) {
                    result.notImplemented();
                    return;
                } else {
                    // Input is Base64-decoded before encryption and the ciphertext is returned
                    // Base64-encoded; a missing str answers notImplemented rather than an error.
                    byte[] bytes = cipher.encrypt(Base64.decode(str));
                    res = Base64.encode(bytes);
                }
                break;
            case "aesDecryptZero":
                if (str == null) {
                    result.notImplemented();
                    return;
                } else {
                    // Unlike encryption, the string goes to the cipher without explicit Base64
                    // decoding here; the plaintext bytes are returned Base64-encoded.
                    byte[] decrypt = cipher.decrypt(str);
                    res = Base64.encode(decrypt);
                }
                break;
            case "getPlatformVersion":
                res = "Android " + Build.VERSION.RELEASE;
                break;
            default:
                result.notImplemented();
                return;
        }

        // Every handled case ends with a success reply, including false results; only unknown
        // methods and missing AES input reply notImplemented.
        result.success(res);
    }

    private void handleReceivedBytes(int endPointNumber, byte[] received, int bytesReceived) {

        // Only the first bytesReceived bytes are copied, so the posted string holds just the bytes
        // this callback reported and keeps no reference to the caller's array.
        byte[] readBytes = new byte[bytesReceived];
        System.arraycopy(received, 0, readBytes, 0, bytesReceived);
        String encoded = HexConverter.encode(readBytes, bytesReceived);

        Message message = Message.obtain();
        message.what = 1;
        message.obj = encoded;

        readHandler.sendMessage(message);
    }

    private void registerUsbCallbacks() {
        UartManager.getInstance().setUsbStateListener(new UsbStateListener() {
            @Override
            public void onDeviceAttached(UsbDevice device) {
                LogUtil.info("插入设备：" + device.toString());
                attachDevice(device);
            }

            @Override
            public void onDeviceDetached(UsbDevice device) {
                // The field is cleared only when the detached device was still connected.
                if (UartManager.getInstance().isConnected(device)) {
                    UartManager.getInstance().disconnect(device);
                    usbDevice = null;
                }
                LogUtil.info("设备移除：" + device);
            }

            @Override
            public void onPermissionResult(UsbDevice device, boolean result) {
                // Only logs; once permission is granted nothing here opens the device, so it opens
                // on the next attach event or config call.
                LogUtil.info("请求打开设备权限结果：" + device.toString() + "；result：" + result);
            }
        });
    }

    private void startReadLoop(UsbDevice device) {
        try {
            // Registered before each asynchronous send; every received chunk is hex-encoded and
            // posted as a what 1 message.
            UartManager.getInstance().registerDataCallback(device, (int endPointNumber, byte[] received, int bytesReceived) -> {
                handleReceivedBytes(endPointNumber, received, bytesReceived);
            });
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    private void requestDevicePermission(UsbDevice device) {
        try {
            UartManager.getInstance().requestPermission(this, device);
        } catch (Exception e) {
            LogUtil.info(e.getMessage());
        }
    }


    public boolean isUsbHostSupported() {
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    void releaseDevices() {
        try {
            ArrayList<UsbDevice> usbDevices = UartManager.getInstance().enumDevices();
            // Disconnects each enumerated device that is connected; an exception is printed and
            // ends the loop, so the remaining devices are skipped.
            for (UsbDevice usbDevice : usbDevices) {
                if (UartManager.getInstance().isConnected(usbDevice)) {
                    UartManager.getInstance().disconnect(usbDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openFirstDevice() {
        try {
            ArrayList<UsbDevice> usbDevices = UartManager.getInstance().enumDevices();
            if (usbDevices.size() > 0) {
                // The field is set before opening, so it holds this device even when opening fails
                // or permission must first be requested.
                usbDevice = usbDevices.get(0);
                attachDevice(usbDevice);
            }
        } catch (Exception e) {
            LogUtil.info(e.getMessage());
        }
    }

    void attachDevice(UsbDevice usbDevice) {
        // A device that is already connected is left as it is, so repeated config calls do not
        // reopen it.
        if (UartManager.getInstance().isConnected(usbDevice)) {
            return;
        }

        try {
            UartManager.getInstance().openDevice(usbDevice);
            this.usbDevice = usbDevice;
        } catch (NoPermissionException e) {
            // Without permission the open is dropped and a permission request is started instead.
            requestDevicePermission(usbDevice);
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    byte[] readChunk() {
        try {
            // Returns null when reading throws, which the synchronous loop treats the same as an
            // empty read.
            return UartManager.getInstance().readData(usbDevice, 0);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

    int sendBytes(UsbDevice usbDevice, byte[] buffer, boolean async) {
        int sendLen = 0;
        try {
            if (async) {
                startReadLoop(usbDevice);
            } else {
                // In synchronous mode the data callback is removed and one chunk is read and
                // discarded, so the collected reply holds only data that arrives after the write.
                UartManager.getInstance().removeDataCallback(usbDevice);
                readChunk();
            }
            // Writes the whole buffer, with 2000 passed as the last argument; the returned count
            // is what the caller reports.
            sendLen = UartManager.getInstance().writeData(usbDevice, 0, buffer, buffer.length, 2000);
            if (sendLen > 0 && !async) {
                StringBuilder data = new StringBuilder();
                long deadline = System.currentTimeMillis() + 2000;
                // Polls every 100 ms for at most about 2 s and stops at the first null or empty
                // read. For example, a reply in two chunks followed by an empty read ends the loop
                // after three reads, about 300 ms. The calling thread is blocked for the whole
                // wait.
                while (System.currentTimeMillis() < deadline) {

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        LogUtil.error(e);
                    }

                    byte[] received = readChunk();
                    if (received == null || received.length <= 0) {
                        break;
                    }
                    String s = HexConverter.encode(received);
                    data.append(s);
                }

                if (!async) {
                    // A what 2 message is posted even when nothing was read, so Dart then receives
                    // an empty onRead string.
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = data.toString();

                    readHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }


        // Stays 0 when anything before or during the write throws.
        return sendLen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UartManager is initialised here, before any channel call can reach it.
        UartManager.getInstance().init(getApplication());
        registerUsbCallbacks();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Devices are disconnected before UartManager is closed.
        releaseDevices();
        UartManager.getInstance().close(this);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor(), "mini_ch34x_plugin");
        // Channel calls and onRead forwarding work only after this handler is installed.
        channel.setMethodCallHandler((call, result) -> {
            handleMethodCall(call, result);
        });
    }
}
