/*
 * Checks the QR scanning activities by rendering a QR code into a PNG in the app's cache and
 * pointing CaptureActivity.sCameraFrame at it before the activity is built. Well-formed codes must
 * finish the activity with RESULT_OK and the parsed name and token as result extras; badly formed
 * ones must leave it open with the raw text shown, the unknown-information status and the confirm
 * button gone.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melraro.android.handeye.ScanTVQRCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.HostClock;

@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeTest {
    /**
     * Thirty-two hex digits, lower and upper case, the token form the family-member and TV
     * scanners accept in these tests.
     */
    private static final String HEX = "0123456789abcdef0123456789ABCDEF";

    /** Points the stand-in camera at a picture of a QR code holding the text. */
    private static void showCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // Copies the 240 by 240 module matrix pixel by pixel: a set module becomes black (0) and
        // an unset one white (0xFFFFFF), giving a picture ImageIO can save as PNG.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png");
        ImageIO.write(image, "png", file);
        // The file name is the same every time, so each call replaces the previous frame.
        CaptureActivity.sCameraFrame = file.getPath();
    }

    private static <T extends Activity> T scan(Class<T> type, Intent intent, String code) throws Exception {
        // The frame has to exist before setup, because building the activity runs its whole
        // start-up at once.
        showCode(code);
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static Intent resultOf(Activity a) {
        // Waits up to 10000 ms for the activity to finish, then requires RESULT_OK before handing
        // back the result intent.
        assertTrue(HostClock.runUntil(a::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    private static void assertUnknown(Activity a, String code) {
        TextView result = a.findViewById(R.id.capture_result);
        assertTrue(HostClock.runUntil(() -> result.getVisibility() == View.VISIBLE, 10000));
        assertEquals(code, result.getText().toString());
        assertEquals("扫描到了未知信息", ((TextView) a.findViewById(R.id.capture_status)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.capture_confirm).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void scannersReturnWhatTheirCodesSay() throws Exception {
        // Only the first line becomes the token or name: "token-1\nrest" gives the token "token-1"
        // and no name, while the family-member code splits into the name "Mum" and the 32-digit
        // token.
        Intent r = resultOf(scan(ScanOtherCameraActivity.class, new Intent(), "token-1\nrest"));
        assertEquals("token-1", r.getStringExtra(ScanOtherCameraActivity.EXTRA_SCAN_RESULT_TOKEN));
        assertNull(r.getStringExtra(ScanOtherCameraActivity.EXTRA_SCAN_RESULT_NAME));

        r = resultOf(scan(ScanOtherFamilyMemberActivity.class, new Intent(), "Mum\n" + HEX));
        assertEquals("Mum", r.getStringExtra(ScanOtherFamilyMemberActivity.EXTRA_SCAN_RESULT_NAME));
        assertEquals(HEX, r.getStringExtra(ScanOtherFamilyMemberActivity.EXTRA_SCAN_RESULT_TOKEN));

        r = resultOf(scan(ScanTVQRCodeActivity.class, new Intent(), HEX + "-tv\nmore"));
        assertEquals(HEX + "-tv", r.getStringExtra(ScanTVQRCodeActivity.EXTRA_SCAN_RESULT_TOKEN));
    }

    @Test
    public void codesOfTheWrongFormatAreShownAsUnknown() throws Exception {
        // With EXTRA_SCAN_OTHER_PHONE false the family scanner titles itself for adding a PC
        // client, and the four-digit token after "Mum" is shown as unknown.
        Intent pc = new Intent().putExtra(ScanOtherFamilyMemberActivity.EXTRA_SCAN_OTHER_PHONE, false);
        ScanOtherFamilyMemberActivity family = scan(ScanOtherFamilyMemberActivity.class, pc, "Mum\n0123");
        assertEquals(family.getString(R.string.add_pc_client), family.getTitle().toString());
        assertUnknown(family, "Mum\n0123");

        // The final X makes this 32-character code not all hex, so the TV scanner shows it as
        // unknown as well.
        assertUnknown(scan(ScanTVQRCodeActivity.class, new Intent(), "0123456789abcdef0123456789abcdeX"),
                "0123456789abcdef0123456789abcdeX");
    }
}
