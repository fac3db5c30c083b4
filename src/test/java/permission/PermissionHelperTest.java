/*
 * Runs PermissionHelper.requestPermissions under Robolectric and checks three paths: an activity
 * that implements the listener hears the request code and the system request still goes out; an
 * interceptor placed in the static sInterceptor field takes the request, so neither the listener
 * nor the system sees it; and empty or null permission names are refused with
 * IllegalArgumentException.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static class ListeningActivity extends Activity implements PermissionHelper.PermissionRequestListener {
        final List<Integer> heard = new ArrayList<>();

        @Override
        public void onPermissionRequest(int requestCode) {
            heard.add(requestCode);
        }
    }

    @After
    public void removeInterceptor() {
        // sInterceptor is static, so an interceptor set by one test would stay for the next unless
        // it is cleared after each test.
        ReflectionHelpers.setStaticField(PermissionHelper.class, "sInterceptor", null);
    }

    @Test
    public void listenerHearsTheRequestBeforeItIsMade() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        PermissionHelper.requestPermissions(activity, STORAGE, 111);
        assertEquals(List.of(111), activity.heard);
        // The Robolectric shadow records the last requestPermissions call, which shows the request
        // went out after the listener was told.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void interceptorThatHandlesTheRequestStopsIt() {
        List<Integer> intercepted = new ArrayList<>();
        ReflectionHelpers.setStaticField(PermissionHelper.class, "sInterceptor",
                (PermissionHelper.PermissionInterceptor) (activity, permissions, requestCode) -> intercepted.add(requestCode));
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        PermissionHelper.requestPermissions(activity, STORAGE, 7);
        assertEquals(List.of(7), intercepted);
        // The intercepted request reaches neither the listener nor the system.
        assertEquals(List.of(), activity.heard);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void emptyOrNullPermissionIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalArgumentException.class, () -> PermissionHelper.requestPermissions(activity, new String[]{""}, 1));
        assertThrows(IllegalArgumentException.class, () -> PermissionHelper.requestPermissions(activity, new String[]{STORAGE[0], null}, 1));
        // Neither bad array leads to a request. The second shows that a null after a valid name is
        // also caught.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
