/*
 * Tests of the object the page reaches as AndroidSunmi. A StandInPrinterService is registered
 * before the app starts as the binder for the printer service's component. Once the main looper is
 * idled, the bind the bridge makes in its constructor connects to it. The tests then check
 * availability, that printed bytes arrive in call order, and that bad input or a missing service
 * sends nothing.
 */
package br.com.mellatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import br.com.mellatra.app.sunmi.SunmiBridge;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.StandInPrinterService;

@RunWith(RobolectricTestRunner.class)
public class SunmiBridgeTest {

    private static final byte[] HELLO = "\u001b@Ola\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * The order test expects the service to hold HELLO followed by these bytes.
     */
    private static final byte[] CUT = {0x1d, 0x56, 0x00};

    private static SunmiBridge startSunmi() {
        SunmiBridge sunmi = (SunmiBridge) AppRun.jsInterface(AppRun.start(), "AndroidSunmi");
        // Idling delivers onServiceConnected, which sets the bridge's service; without it
        // isAvailable would still be false.
        shadowOf(Looper.getMainLooper()).idle();
        return sunmi;
    }

    private static String b64(byte[] bytes) {
        // NO_WRAP keeps the encoded text on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void printsReachTheTerminalsServiceInOrder() {
        StandInPrinterService printer = bindStandIn();
        SunmiBridge sunmi = startSunmi();

        assertTrue(sunmi.isAvailable());
        assertTrue(sunmi.print(b64(HELLO)));
        assertTrue(sunmi.print(b64(CUT)));
        // The service appends everything to a single byte stream, so two calls must show up as one
        // concatenated array in call order.
        assertArrayEquals(new byte[] {0x1b, '@', 'O', 'l', 'a', '\n', 0x1d, 0x56, 0x00},
            printer.printed());
    }

    @Test
    public void malformedBase64IsNotSent() {
        StandInPrinterService printer = bindStandIn();
        SunmiBridge sunmi = startSunmi();

        // Decoding throws on this text, the bridge catches it and answers false before anything is
        // sent, so the service stays empty.
        assertFalse(sunmi.print("not base64!"));
        assertArrayEquals(new byte[0], printer.printed());
    }

    @Test
    public void withoutTheServiceNothingIsAvailable() {
        // No binder is registered here, so the bind never connects, and both calls answer false.
        SunmiBridge sunmi = startSunmi();

        assertFalse(sunmi.isAvailable());
        assertFalse(sunmi.print(b64(HELLO)));
    }

    private static StandInPrinterService bindStandIn() {
        StandInPrinterService printer = new StandInPrinterService();
        // This must run before startSunmi, because the bridge binds in its constructor.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService"),
                printer);
        return printer;
    }
}
