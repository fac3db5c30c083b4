/*
 * Gives channel tests a running MainActivity per test and two helpers that play the Dart side.
 * call encodes a method call with EnvelopeCodec, delivers it to the engine's DartExecutor on
 * "mini_ch34x_plugin" and decodes the reply. callsToDart collects what the app sent toward Dart
 * once the main looper has run. Each test starts after a full activity setup and is torn down in
 * stopApp, unless the test already destroyed the activity.
 */
package com.cynofen.lorawan.ch34x;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import messaging.EnvelopeCodec;
import messaging.MethodCall;

/**
 * Starts MainActivity as Android does and plays the Dart side of its channel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A unique marker for "no reply", compared with assertSame so that a decoded null result is
     * not mistaken for it.
     */
    static final Object NOT_IMPLEMENTED = new Object();

    ActivityController<MainActivity> controller;
    DartExecutor dart;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The executor comes from the activity's own engine, so messages reach the handlers
        // MainActivity registered.
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void stopApp() {
        // Tests that destroy the activity themselves would otherwise see it destroyed a second
        // time here.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Calls method with key, value, ... arguments; answers the decoded reply. */
    Object call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        ByteBuffer reply = dart.handleMessageFromDart("mini_ch34x_plugin",
                EnvelopeCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)));
        // A null reply means no handler answered. An error envelope makes decodeEnvelope throw
        // CallException, which reaches the test.
        return reply == null ? NOT_IMPLEMENTED : EnvelopeCodec.INSTANCE.decodeEnvelope(reply);
    }

    /** Runs the main looper; answers the calls the app made to Dart since, as "method argument". */
    List<String> callsToDart() {
        // Running pending main-looper tasks first lets messages the app posts to the main thread
        // be sent before they are taken.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ByteBuffer message : dart.takeSentMessages()) {
            MethodCall call = EnvelopeCodec.INSTANCE.decodeMethodCall(message);
            calls.add(call.method + " " + call.arguments);
        }
        return calls;
    }
}
