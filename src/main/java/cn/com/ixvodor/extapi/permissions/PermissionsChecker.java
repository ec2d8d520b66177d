/*
 * Reports whether runtime permissions are missing, through one shared instance that is created
 * eagerly. init must first be given a non-null Context; until then each checked permission returns
 * false and shows a toast, so all permissions look granted. lacksPermissions asks lacksPermission
 * for each name. That check answers false on old platforms or old targets, and otherwise asks the
 * Context.
 */
package cn.com.ixvodor.extapi.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.ixvodor.extapi.toast.ToastUtils;

import java.lang.reflect.Method;

/**
 * 权限检查类
 */
public class PermissionsChecker {
    private Context mContext;
    private static PermissionsChecker sInstance = new PermissionsChecker();

    private PermissionsChecker() {

    }

    public static PermissionsChecker getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // A null context is ignored, so any earlier context stays in place.
        if (context != null) {
            mContext = context;
        }
    }

    /**
     * 判断多个permission是否授权
     *
     * @return false 都通过授权 true 任意一个没有授权
     */
    public boolean lacksPermissions(String... permissions) {
        // The loop stops at the first missing permission, and an empty list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    //判断权限的过程 ，如果当前的版本低于 23 （android 6）则直接返回 false，不需要获取权限，
    //否则调用 checkSelfPermission （）方法来判断这个权限是否被授权，
    //返回 -1 表示没有被授权。
    private boolean lacksPermission(String permission) {
        if (mContext == null) {
            ToastUtils.show("Context为null，不能进行权限判断");
            return false;
        }
        // 低于6.0的版本不用判断
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // 如果targetSDkVersion < 23 返回false
        if (mContext.getApplicationInfo().targetSdkVersion < 23) {
            return false;
        }

        // 利用反射检查checkSelfPermission方法是否存在
        Method method = checkClazzMethod();
        if (method == null) {
            ToastUtils.show("Context的权限检查函数不存在");
            return false;
        }
        boolean result = false;
        if (method != null) {
            try {
                // Only PERMISSION_DENIED counts as lacking, and any throwable from the call leaves
                // result false.
                result = mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
            } catch (Throwable e) {

            }
        }
        return result;
    }

    /**
     * 利用反射检查是否存在指定方法
     */
    private Method checkClazzMethod() {
        Method method = null;
        try {
            Class clazz = Class.forName("android.content.Context");
            if (clazz != null) {
                // The method is looked up on Context itself, and any failure yields null. The
                // Method found only serves as an existence check and is never invoked.
                method = clazz.getDeclaredMethod("checkSelfPermission", String.class);
            }
        } catch (Throwable e) {

        }
        return method;
    }
}
