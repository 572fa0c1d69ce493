package host;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's ResultReceiver delivers results as a device does: on the receiver's Handler when it
 * has one (Robolectric's own shadow calls the receiver on the sending thread).
 */
@Implements(ResultReceiver.class)
public class ShadowHostResultReceiver {
    @RealObject
    private ResultReceiver mReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Shadow.directlyOn(mReceiver, ResultReceiver.class, "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
    }
}
