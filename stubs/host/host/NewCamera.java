package host;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Stands in for a new camera out of its box: it reads the QR code the phone holds up to it
 * ("0\n<account>\n<ssid>\n<password>\n" for Wi-Fi, "1\n<account>\n" for cable), goes online and
 * has the platform stand-in add it to the account named in the code.
 */
public final class NewCamera {
    private NewCamera() {
    }

    /** The text of the QR code in what the camera sees, or null when it sees none. */
    public static String read(Bitmap seen) {
        Result result = CaptureActivity.decode(seen);
        return result == null ? null : result.getText();
    }

    /** Comes online with the code read and is added as a unit of the account in it. */
    public static void join(Platform platform, String code, String puid, String name) throws Exception {
        platform.addUnit("PUID", puid, "Owner", code.split("\n")[1], "SharedTo", "", "Name", name, "Description", "",
                "Enable", "1", "OnlineFlag", "1", "Model", "HE-C2", "Type", "WENC", "ProducerID", "1",
                "HardwareVersion", "1.0", "SoftwareVersion", "2.2.0", "NewVersion", "", "Must", "0", "Remark", "",
                "DeviceID", puid, "Audio", "1", "Talk", "1", "PTZ", "0", "EnableGuard", "0", "NATExternalPort", "0",
                "OutputVolume", "50", "EnableCombined", "0", "PrivacyPassword", "", "Trusted", "", "Color", "#6A1B9A");
    }
}
