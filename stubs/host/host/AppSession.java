package host;

import com.melraro.android.hbqt.handeye.LoginActivity;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's side of the app's session with the platform stand-in, for the tests and the launcher:
 * opened as the login screen opens it, the units listed as the camera list lists them.
 */
public final class AppSession {
    private AppSession() {
    }

    /** Points the app's platform setting (kept by the login screen) at the stand-in. */
    public static void pointAt(Platform platform) {
        TheApp.getPreferences().edit().putString(TheApp.KEY_ADDRESS, platform.host())
                .putInt(TheApp.KEY_PORT, platform.port()).commit();
    }

    /** Logs in with LoginActivity.doLogin; the code it returns. */
    public static int logIn(Platform platform, String epid, String password) throws InterruptedException {
        pointAt(platform);
        return LoginActivity.doLogin(RuntimeEnvironment.getApplication(), epid, password);
    }

    /** Lists the account's units into TheApp as the camera list's query does, and returns them. */
    public static List<PeerUnit> listUnits() throws Exception {
        PeerUnit[] units = new PeerUnit[1000];
        int[] count = {units.length};
        int ret = MCHelper.queryPUIDSets(TheApp.sMc, null, 0, count, units);
        if (ret != 0) {
            throw new IOException("C_CAS_QueryPUIDSets: " + ret);
        }
        List<PeerUnit> list = new ArrayList<>(Arrays.asList(units).subList(0, count[0]));
        TheApp.addPeerUnits(new ArrayList<>(list));
        return list;
    }

    /** Logs out and forgets the units. */
    public static void end() throws Exception {
        if (TheApp.sMc != null) {
            MCHelper.logout(TheApp.sMc);
            TheApp.sMc = null;
        }
        TheApp.clearPeerUnits();
    }
}
