/*
 * Checks the RTACTrend plugin through CordovaHost: a good PNG must reach the printer model at its
 * own size and call back success. A missing argument, an unknown action and bytes that are not an
 * image must each give a Cordova error and print nothing. Counts are taken before each call
 * because the printer model is a shared singleton.
 */
package in.prilania.RTACTrend;

import static org.junit.Assert.assertEquals;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class RTACTrendTest {

    private final SmartPosJni printer = DriverManager.getInstance().getSmartPosJni();

    @Test
    public void printBitmapPrintsThePngAndCallsBackSuccess() throws Exception {
        CordovaHost host = new CordovaHost();
        // Earlier tests may already have printed, so the new printout is looked up at this index.
        int printedBefore = printer.printed().size();

        String result = host.exec("RTACTrend", "printBitmap", "[\"" + CordovaHost.png(8, 5) + "\"]");

        // In Cordova's encoding this means success (S), callback not kept (0), status 1 (OK), and
        // then the string message "OK" with its "s" type prefix.
        assertEquals("S01 RTACTrend1 sOK", result);
        SmartPosJni.Printout printout = printer.printed().get(printedBefore);
        assertEquals(8, printout.width);
        assertEquals(5, printout.height);
    }

    @Test
    public void missingArgumentUnknownActionAndNonImageGiveCordovaErrors() throws Exception {
        CordovaHost host = new CordovaHost();
        int printedBefore = printer.printed().size();
        String notAnImage = Base64.getEncoder().encodeToString("not an image".getBytes(StandardCharsets.US_ASCII));

        // Only the status and callback id are compared in these two, since their message text is
        // not fixed here. F07 is Cordova's INVALID_ACTION, F08 is JSON_EXCEPTION and F09 is ERROR.
        assertEquals("F08 RTACTrend1 ", host.exec("RTACTrend", "printBitmap", "[]").substring(0, 15));
        assertEquals("F07 RTACTrend2 ", host.exec("RTACTrend", "printText", "[\"x\"]").substring(0, 15));
        assertEquals("F09 RTACTrend3 sNot an image", host.exec("RTACTrend", "printBitmap", "[\"" + notAnImage + "\"]"));
        assertEquals(printedBefore, printer.printed().size());
    }
}
