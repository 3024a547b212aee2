/*
 * Asks at launch for permission to write external storage, then moves on to MainActivity. On
 * Android M and later, if the permission is not yet granted, it issues a runtime request and
 * waits. In every other case it starts MainActivity at once and finishes. The result callback
 * starts MainActivity only when the storage permission was granted; after a denial this screen
 * stays open. A "firstload" flag in the private "state" preferences is written in both methods.
 */
package com.dorsazo.factorydetection.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 请求危险权限页
 */
public class ObtainDangerousPermissionActivity extends AppCompatActivity {

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Echoed back in onRequestPermissionsResult so the callback can tell this request apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = getSharedPreferences("state", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("firstload", true);
        mEditor.apply();
        if (mSharedPreferences.getBoolean("firstload", true)) {
            // The runtime request happens from M on, where runtime permissions apply. Older
            // releases go straight to MainActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //检查权限
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * 从这里处理回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // permissions[i] pairs with grantResults[i]. A cancelled request can arrive with empty
            // arrays, in which case the loop does nothing.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED &&
                        permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "已授权", Toast.LENGTH_SHORT).show();
                    // apply writes the flag asynchronously; the in-memory value changes
                    // immediately.
                    mEditor.putBoolean("firstload", false);
                    mEditor.apply();
                    startActivity(new Intent(this, MainActivity.class));
                    // finish removes this screen from the back stack, so Back from MainActivity
                    // does not return to the permission prompt.
                    finish();
                }
            }
        }
    }
}
