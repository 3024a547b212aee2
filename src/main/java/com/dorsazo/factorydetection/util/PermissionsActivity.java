/*
 * Abstract base activity that checks the runtime permissions a subclass lists in getPermission,
 * asks the user for any that are missing, and reports the outcome through the two abstract
 * callbacks. The checker is built in onCreate, so requestPermission must only be called after
 * that. If nothing is missing, success is reported straight away; otherwise the system prompt's
 * answer comes back through onRequestPermissionsResult under this class's request code.
 * showMissingPermissionDialog lets a subclass offer exit or the app's settings page, and both
 * choices finish the activity.
 */
package com.dorsazo.factorydetection.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorsazo.factorydetection.R;

public abstract class PermissionsActivity extends AppCompatActivity {
    /**
     * The same code is passed to ActivityCompat and checked on the result, which is how the result
     * is matched to this class's own request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x114; // 权限请求码
    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    private boolean isRequireCheck; // 是否需要系统权限检测
    private Context mContext;
    /**
     * 权限获取成功
     */
    public abstract void onPermissionRequestSuccess();

    /**
     * 权限获取失败
     */
    public abstract void onPermissionRequestFail();

    /**
     * 设置请求的权限
     */
    public abstract String[] getPermission();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionsChecker = new PermissionsChecker(this);
        mContext = PermissionsActivity.this;
    }

    /**
     * Success can come from two paths: at once when nothing is missing, or later through
     * onRequestPermissionsResult.
     */
    protected void requestPermission() {
        isRequireCheck = true;
        String[] permission = getPermission();
        if (mPermissionsChecker.lacksPermissions(permission)) {
            requestPermissions(permission); // 请求权限
        } else {
            MothedUtils.writeFile(mContext, "all permission request success");
            onPermissionRequestSuccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result with another request code counts as failure, and so does an empty grantResults,
        // which a cancelled or interrupted prompt delivers.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = true;
            onPermissionRequestSuccess();
        } else {
            isRequireCheck = false;
            onPermissionRequestFail();
        }
    }

    /**
     * A private varargs helper, separate from the platform's requestPermissions(String[], int),
     * that always attaches this class's request code.
     */
    private void requestPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * 含有全部的权限
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            // One denial fails the whole set, so {GRANTED, DENIED} returns false. An empty array
            // returns true, which is why the caller also checks the length.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示信息
     */
    protected void showMissingPermissionDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(msg);
        // The dialog cannot be dismissed, so the user has to pick one of the two buttons, and each
        // of them ends the activity.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MothedUtils.writeFile(mContext, "Permission denied");
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.go_open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MothedUtils.writeFile(mContext, "Go to Settings to set permissions");
                startAppSettings();
                // The activity closes after Settings is launched, so returning from Settings does
                // not resume this screen.
                finish();
            }
        });
        builder.show();
    }
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The URI is "package:" plus this app's package name, which opens this app's own details
        // page instead of a general list.
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }
}
