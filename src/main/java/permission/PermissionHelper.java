/*
 * Wraps the platform runtime permission request. It adds an optional static interceptor that can
 * take over a request, a check that no permission name is null or empty, and a notification to
 * activities implementing PermissionRequestListener just before Activity.requestPermissions is
 * called.
 */
package permission;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class PermissionHelper extends ContextCompat {
    private static PermissionInterceptor sInterceptor;

    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        // The interceptor runs before validation, so a request it takes over is never checked or
        // forwarded.
        if (sInterceptor != null && sInterceptor.intercept(activity, permissions, requestCode)) {
            return;
        }

        for (int i = 0, length = permissions.length; i < length; ++i) {
            // TextUtils.isEmpty is true for null as well as for an empty string, so either one
            // aborts the whole request.
            if (TextUtils.isEmpty(permissions[i])) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) +
                        " must not contain null or empty values");
            }
        }

        if (activity instanceof PermissionRequestListener) {
            ((PermissionRequestListener) activity).onPermissionRequest(requestCode);
        }

        // Activity.requestPermissions exists only from API level 23; the result arrives through
        // the activity's onRequestPermissionsResult.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public interface PermissionInterceptor {

        /**
         * 拦截处理权限请求，如果已经被拦截处理掉了，就返回 true，没有被拦截就返回 false
         */
        boolean intercept(Activity activity, String[] permissions, int requestCode);
    }

    public interface PermissionRequestListener {

        /**
         * 发起权限请求前回调
         */
        void onPermissionRequest(int requestCode);
    }
}
