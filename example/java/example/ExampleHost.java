/*
 * Runs MainActivity under Robolectric as a JUnit test and drives it from a text script. Each
 * script line that is not blank and not a comment does one of these: plugs or unplugs a simulated
 * adapter, sends a method call in as the Dart side would, waits, or destroys the activity. main
 * hands the script path over through the system property example.input, and run reads it back from
 * there, so the test can also be started directly with that property set. After every script line,
 * settle drains the main looper and prints the calls the app sent toward Dart. device holds the
 * most recently plugged adapter, and unplug uses it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import com.cynofen.lorawan.ch34x.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.HexConverter;
import io.flutter.embedding.engine.dart.DartExecutor;
import messaging.CallException;
import messaging.EnvelopeCodec;
import messaging.MethodCall;
import usbchip.LoopbackChip;

/**
 * The example's start: plays the Dart UI and the phone around MainActivity, as Android creates
 * it, following an input file line by line (format in README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final String CHANNEL = "mini_ch34x_plugin";
    /**
     * Matches key=value words. A value in double quotes may hold spaces and is captured without
     * its quotes in group 3; otherwise group 2 is the bare word. For example, baud=9600 gives
     * group 1 baud and group 2 9600, while name="a b" gives group 3 a b.
     */
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S+)");

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private UsbDevice device;

    public static void main(String[] args) {
        // Defaults to the sample script when no argument is given. The property is how the path
        // reaches the test instance that JUnit creates.
        System.setProperty("example.input", args.length > 0 ? args[0] : "example/sample-input.txt");
        org.junit.runner.Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a caller of main can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException, InterruptedException {
        ShadowLog.stream = System.out;
        // Declares the USB host feature on Robolectric's package manager before the activity is
        // built, so the app sees a USB-capable device from its creation on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This executor both accepts messages as if they came from Dart and records what the app
        // sends back; settle collects those through takeSentMessages.
        dart = controller.get().getFlutterEngine().getDartExecutor();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Words are split on any whitespace, and words[0] is the command. call reparses quoted
            // values from the whole line, not from these words.
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "plug":
                    plug(words);
                    break;
                case "unplug":
                    LoopbackChip.unplug(device);
                    break;
                case "call":
                    call(words[1], line);
                    break;
                case "wait":
                    // wait MS runs due looper tasks every 10 ms until MS milliseconds of wall time
                    // pass, giving work on other threads time to post back to the main looper.
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                    while (System.currentTimeMillis() < end) {
                        settle();
                        Thread.sleep(10);
                    }
                    break;
                case "destroy":
                    // Takes the activity through pause, stop and destroy in that order.
                    controller.pause().stop().destroy();
                    break;
                default:
                    // An unknown command stops the whole run with a test failure.
                    throw new IllegalArgumentException("unknown line: " + line);
            }
            // Settling after every script line prints that line's output before the next line is
            // echoed.
            settle();
        }
    }

    /** plug VID PID VERSION-HEX single|pairs [nopermission] */
    private void plug(String[] words) {
        // The word single gives the adapter one interface. Any other word gives a control
        // interface 0 and a data interface 1.
        UsbInterface[] interfaces = "single".equals(words[4])
                ? new UsbInterface[]{LoopbackChip.singleInterface()}
                : new UsbInterface[]{LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0)};
        device = LoopbackChip.device(Integer.parseInt(words[1]), Integer.parseInt(words[2]), interfaces);
        // Permission is granted unless a sixth word is exactly nopermission; words after it are
        // ignored.
        boolean permitted = words.length < 6 || !"nopermission".equals(words[5]);
        // The version word is hex text decoded to bytes. Text of odd length, or with a character
        // that is not a hex digit, throws IllegalArgumentException.
        LoopbackChip.plug(device, permitted, HexConverter.decode(words[3]));
    }

    /** call METHOD [key=value ...]: digits give an Integer, true/false a Boolean, else a String. */
    private void call(String method, String line) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Matcher matcher = ARGUMENT.matcher(line);
        while (matcher.find()) {
            String value = matcher.group(2);
            // Quoted values stay Strings even when they look like numbers: port="1" gives the
            // String 1, while port=1 gives the Integer 1.
            if (matcher.group(3) != null) {
                arguments.put(matcher.group(1), matcher.group(3));
            } else if (value.matches("-?\\d+")) {
                arguments.put(matcher.group(1), Integer.valueOf(value));
            } else if (value.equals("true") || value.equals("false")) {
                arguments.put(matcher.group(1), Boolean.valueOf(value));
            } else {
                arguments.put(matcher.group(1), value);
            }
        }
        // With no arguments, the call carries null rather than an empty map.
        MethodCall call = new MethodCall(method, arguments.isEmpty() ? null : arguments);
        ByteBuffer reply = dart.handleMessageFromDart(CHANNEL, EnvelopeCodec.INSTANCE.encodeMethodCall(call));
        // A null or empty reply is printed as not implemented, which is the answer MethodChannel
        // sends through notImplemented.
        if (reply == null || !reply.hasRemaining()) {
            System.out.println("< not implemented");
            return;
        }
        try {
            // decodeEnvelope returns the success value, or throws CallException for an error
            // envelope, which is then printed with its code.
            System.out.println("< " + EnvelopeCodec.INSTANCE.decodeEnvelope(reply));
        } catch (CallException e) {
            System.out.println("< error " + e.code + ": " + e.getMessage());
        }
    }

    /** Runs what is due on the main looper and prints each call the app made to Dart. */
    private void settle() {
        // idle runs every task already due on the main looper, including tasks posted by the
        // command just processed.
        shadowOf(Looper.getMainLooper()).idle();
        List<ByteBuffer> sent = dart.takeSentMessages();
        for (ByteBuffer message : sent) {
            MethodCall call = EnvelopeCodec.INSTANCE.decodeMethodCall(message);
            System.out.println("dart: " + call.method + " " + call.arguments);
        }
    }
}
