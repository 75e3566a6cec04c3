/*
 * Prints, rather than asserts, one printBitmap call made through the Cordova bridge: the call, the
 * encoded callback it got back, and the size of the bitmap the printer model last recorded.
 */
package in.prilania.RTACTrend;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The Cordova host's part and no more: the real cordova-android web view on an Activity, the
 * plugins of src/main/res/xml/config.xml, and cordova.exec("RTACTrend", "printBitmap", [png]):
 * mvn -q test -Dtest=RTACTrendExample
 */
@RunWith(RobolectricTestRunner.class)
public class RTACTrendExample {

    @Test
    public void printBitmapFromCordova() throws Exception {
        CordovaHost host = new CordovaHost();
        String png = CordovaHost.png(48, 16);
        System.out.println("cordova.exec(ok, fail, \"RTACTrend\", \"printBitmap\", [<" + png.length() + " base64 chars of a 48x16 PNG>])");
        System.out.println("  callback: " + host.exec("RTACTrend", "printBitmap", "[\"" + png + "\"]"));
        List<SmartPosJni.Printout> printed = DriverManager.getInstance().getSmartPosJni().printed();
        // The printer's list only grows, so its last entry is the image from this call.
        SmartPosJni.Printout last = printed.get(printed.size() - 1);
        System.out.println("  the printer printed a " + last.width + "x" + last.height + " bitmap");
    }
}
