package stubs;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: Robolectric's Activity.onBackPressed only finishes; Android's first pops the
 * framework fragment back stack, as here.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {
    @RealObject
    Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // An expanded action view is not collapsed first, as Android does.
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
        finish();
    }
}
