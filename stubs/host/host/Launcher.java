package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.android.hbqt.handeye.LoginActivity;
import com.melraro.android.hbqt.handeye.MainActivity;
import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's launcher, not part of the app: starts the platform, account and update stand-ins on loopback,
 * points the app's settings at them, then starts TheApp and LoginActivity under Robolectric, prints the texts
 * the screen shows and saves a PNG of it under target/launcher/. Given -Dhandeye.login=user:password it logs in
 * and shows the camera list the same way. The services the app starts are run as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        try (Platform platform = new Platform(); AccountServer accounts = new AccountServer(platform);
             UpdateServer updates = new UpdateServer()) {
            com.melraro.android.hbqt.handeye.web.WebHelper.sServer = accounts.url();
            com.melraro.android.update.WebHelper.URL1 = updates.url();
            AppSession.pointAt(platform);

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            show(login, "login");
            String account = System.getProperty("handeye.login", "");
            if (!account.contains(":")) return;
            ((EditText) login.findViewById(R.id.login_user)).setText(account.substring(0, account.indexOf(':')));
            ((EditText) login.findViewById(R.id.login_pwd)).setText(account.substring(account.indexOf(':') + 1));
            login.onLogin(null);
            if (!HostClock.runUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 30000)
                    || !login.isFinishing()) {
                System.out.println("login failed: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the list, its thumbnails and guard states come in over a few seconds
            HostClock.runUntil(() -> {
                runServices();
                return false;
            }, 8000);
            show(main, "cameras");
            main.finish();
            AppSession.end();
        }
    }

    /** Runs the IntentServices the app has started. */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/launcher/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
