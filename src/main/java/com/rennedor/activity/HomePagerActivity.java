/*
 * Home screen that finds the device by its Bluetooth LE advert, joins a Wi-Fi network whose BSSID
 * it reads from that advert, and then shows connection and battery state. On first run an
 * agreement dialog comes first; after that each window focus gain runs startScan, which deals with
 * one obstacle per call (permissions, location, Bluetooth, Wi-Fi) before startLeScan. scanCallback
 * matches the advert, builds a WifiBean and hands it to ConnectWifiUtils, whose callbacks hide the
 * progress ring and open MainActivity; the flags isScan, isConnectWifi and isScanOnFocus keep one
 * attempt going at a time. The handler set on Apps.cmdSocket turns message 39 into the connected
 * view with battery percent and estimated minutes, and repeated message 40 into the disconnected
 * view. Between onStart and onStop a connectivity receiver keeps the whole process bound to a
 * Wi-Fi network through bindNetworkToWiFi.
 */
package com.rennedor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennedor.config.AlbumNotifyHelper;
import com.rennedor.config.Apps;
import com.rennedor.config.ConnectWifiUtils;
import com.rennedor.config.PermissionUtils;
import com.rennedor.config.SwitchConfig;
import com.rennedor.config.WifiBean;
import com.rennedor.images.AgreementDialog;
import com.rennedor.images.MyAlertDialog;
import com.rennedor.images.QMUITouchableSpan;
import com.rennedor.john.hdwifi.R;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.NativeLibs;
import com.rennedor.nativelibs.StreamSelf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomePagerActivity extends AppCompatActivity {
    /**
     * These views are looked up once in onCreate and then changed from handler messages;
     * layout_tips, tv_start and iv_start share one click path, and progress is the ring shown
     * while a Wi-Fi join is under way.
     */
    private RelativeLayout layout_tips;
    private RelativeLayout layout_tips1;
    private RelativeLayout layout_battery_and_min;
    private ImageView iv_isConnect;
    private TextView tv_tips, tv_start, tv_battery, tv_min;
    private ImageView iv_start;
    private ImageView iv_logo, iv_personalcenter;
    private ImageView iv_contact_us;
    private ImageView iv_Home_photo;
    private ImageView iv_device_battery;
    private ProgressBar progress;
    private MyAlertDialog myAlertDialog;
    private final static String TAG = "HomePagerActivity";
    private WifiManager wifiManager;
    /**
     * Model name that picks the battery icon and the minutes formula. It keeps "JesHome-P1" until
     * a board-info reply in message 39 sets another; a reply that fails to parse leaves the
     * previous value.
     */
    private String mDevice = "JesHome-P1";
    /**
     * True until the stored count from SwitchConfig.readSSid has been bumped for the current
     * connection; message 39 clears it after adding one and message 40 sets it again once a
     * disconnect is accepted, so each connection adds one.
     */
    private boolean mCount = true;
    private ConnectWifiUtils connectWifi;
    /**
     * Two adapter fields that differ only in case: bluetoothAdapter is filled by startLeScan and
     * read in onStop, while bluetoothadapter is refreshed by every blueisenable call.
     */
    BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter bluetoothadapter;
    private BluetoothManager bluetoothManager;
    ConnectivityManager connectivityManager;
    /**
     * Set only by startLeScan when it starts a scan; onStop uses it to stop that scan.
     */
    BluetoothLeScanner scanner;
    /**
     * Static count of board-info queries for the current connection. Message 39 asks the device
     * only while it is below 1; a parsed reply sets it to 6, an unparsable reply leaves it at 1,
     * and a null or empty reply leaves it at 0 so the next message 39 asks again. onStop resets it
     * to 0.
     */
    public static int index1;
    private Boolean isPermission = true;
    String mlanguage;
    /**
     * Static connection flag, set by message 39 and cleared only on the tenth counted message 40;
     * the start buttons and scanCallback both read it.
     */
    public static boolean isConnect;

    public static boolean isOpenBle = true;
    public static boolean isReception = true;

    // 所需权限
    protected String[] needPermissions = {
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * isNeedCheck is cleared when a request under PERMISSION_REQUESTCODE comes back with any
     * denial; isNeedCheck1 is cleared the first time the agreement is accepted while a
     * needPermissions entry is not granted.
     */
    private boolean isNeedCheck = true;
    private boolean isNeedCheck1 = true;
    private static final int PERMISSION_REQUESTCODE = 0;
    /**
     * False from the moment an advert matches until a ConnectWifiUtils callback fires, so a
     * matched device leads to one connectWifi call at a time.
     */
    private boolean isConnectWifi = true;
    /**
     * Gate read by scanCallback: while false, results are ignored even though the Bluetooth scan
     * itself keeps running.
     */
    private boolean isScan = true;
    /**
     * Lets onWindowFocusChanged restart scanning; scanCallback clears it on a match and each
     * connect callback sets it back.
     */
    private boolean isScanOnFocus = true;
    /**
     * One-shot flags per instance: isOpenGPS and isOpenWiFi let startScan show the location and
     * Wi-Fi prompts once each, and isShowAgreement lets the agreement dialog appear once.
     */
    private boolean isOpenGPS = true;
    private boolean isOpenWiFi = true;
    private boolean isShowAgreement = true;

    /**
     * Finds views, attaches click listeners and the socket handler, sizes views from screen
     * pixels, then installs the Wi-Fi connect callbacks. Scanning does not start here; it waits
     * for the first window focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Sizes below are fractions of the screen in pixels. On a 1080 x 2400 screen: layout_tips
        // 864 x 120 with a 120 top margin, tv_start a 514 square 180 below it, iv_logo 96 high,
        // the battery row 972 x 240, iv_start a 360 square and progress a 490 square.
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        // 连接状态
        layout_tips = findViewById(R.id.layout_tips);
        layout_tips1 = findViewById(R.id.layout_tips1);

        layout_battery_and_min = findViewById(R.id.layout_battery_and_min);
        iv_isConnect = findViewById(R.id.iv_isConnect);
        tv_tips = findViewById(R.id.tv_tips);
        tv_start = findViewById(R.id.tv_start);
        tv_battery = findViewById(R.id.tv_battery);
        tv_min = findViewById(R.id.tv_min);
        iv_start = findViewById(R.id.iv_start);
        progress = findViewById(R.id.progress);

        // LOGO
        iv_logo = findViewById(R.id.iv_logo);
        iv_contact_us = findViewById(R.id.iv_contact_us);
        iv_Home_photo = findViewById(R.id.iv_Home_photo);
        iv_personalcenter = findViewById(R.id.iv_personalcenter);

        // 设备电池图标
        iv_device_battery = findViewById(R.id.iv_device_battery);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        layout_tips.setOnClickListener(onClickListener);
        iv_contact_us.setOnClickListener(onClickListener);
        tv_start.setOnClickListener(onClickListener);
        iv_start.setOnClickListener(onClickListener);
        iv_Home_photo.setOnClickListener(onClickListener);
        iv_personalcenter.setOnClickListener(onClickListener);
        findViewById(R.id.btn_confirm).setOnClickListener(onClickListener);

        // One dialog object serves every prompt on this screen; each use calls setGone first and
        // then fills title, message and buttons.
        myAlertDialog = new MyAlertDialog(this).builder();

        // Messages 39, 40, SHOW_DIALOG and the progress codes reach this screen through the
        // handler given to the shared socket.
        Apps.cmdSocket.setHandler(handler);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (int) (height * 0.01);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (width * 0.8), (int) ((height * 0.1) / 2));
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.topMargin = (int) ((height * 0.1) / 2);
        layout_tips.setLayoutParams(params1);

        // The start button is square, width / 2.1 on each side, placed below layout_tips.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) (width / 2.1), (int) (width / 2.1));
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.topMargin = (int) ((height * 0.15) / 2.0);
        params2.addRule(RelativeLayout.BELOW, R.id.layout_tips);
        tv_start.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) ((height * 0.1) / 2.5));
        params3.addRule(RelativeLayout.BELOW, R.id.tv_start);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params3.topMargin = (int) ((height * 0.1) / 2);
        iv_logo.setLayoutParams(params3);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int) (width * 0.9), (int) (height * 0.1));
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params4.addRule(RelativeLayout.BELOW, R.id.iv_logo);
        params4.topMargin = (int) ((height * 0.1) / 2);
        layout_battery_and_min.setLayoutParams(params4);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width / 3, width / 3);
        params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params5.addRule(RelativeLayout.BELOW, R.id.layout_battery_and_min);
        params5.topMargin = (int) ((height * 0.1) / 2);
        iv_start.setLayoutParams(params5);

        // progress sits below the same row as iv_start but with a smaller margin and larger
        // square: at 1080 x 2400 the ring spans 48 to 538 px below the row and iv_start 120 to
        // 480, so the ring surrounds the start image.
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams((int) (width / 2.2), (int) (width / 2.2));
        params6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params6.addRule(RelativeLayout.BELOW, R.id.layout_battery_and_min);
        params6.topMargin = (int) ((height * 0.1) / 5.0);
        progress.setLayoutParams(params6);

        // Read once; the P4 minutes formula in message 39 depends on whether this contains "zh".
        mlanguage = Locale.getDefault().getLanguage();
        // 连接状态
        connectWifi = ConnectWifiUtils.initialize(HomePagerActivity.this);
        connectWifi.setWifiConnectCallback(new ConnectWifiUtils.WifiConnectCallback() {
            // On success, scanning stops and isScanOnFocus goes back to true. The progress ring is
            // hidden through message 1048850 and the main screen opens.
            @Override
            public void onSuccess(Network network) {
                Log.e(TAG, "onSuccess");
                isConnectWifi = true;
                // 停止扫描WiFi信号
                isScan = false;
                isScanOnFocus = true;
                handler.sendEmptyMessage(1048850);
                startIntent(HomePagerActivity.this, MainActivity.class);
            }

            // Hides the ring and lets the still-running scan match the device again on its next
            // advert.
            @Override
            public void onFailure() {
                Log.e(TAG, "onFailure");
                isConnectWifi = true;
                isScan = true;
                isScanOnFocus = true;
                handler.sendEmptyMessage(1048851);
            }

            // Unlike onSuccess, this stops matching but neither hides the ring nor opens
            // MainActivity.
            @Override
            public void onBroadCastSuccess() {
                Log.e(TAG, "onBroadCastSuccess");
                isConnectWifi = true;
                // 停止扫描WiFi信号
                isScan = false;
                isScanOnFocus = true;
            }
        });
        // A second channel of outcomes from ConnectWifiUtils, handled the same way as onSuccess
        // and onFailure.
        connectWifi.setWifiStateCallbackListener(new ConnectWifiUtils.WifiConnectStateCallBack() {
            @Override
            public void successCallBack() {
                Log.e(TAG, "successCallBack");
                isConnectWifi = true;
                // 停止扫描WiFi信号
                isScan = false;
                isScanOnFocus = true;
                handler.sendEmptyMessage(1048850);
                startIntent(HomePagerActivity.this, MainActivity.class);
            }

            @Override
            public void failCallBack() {
                Log.e(TAG, "failCallBack");
                isConnectWifi = true;
                isScan = true;
                isScanOnFocus = true;
                handler.sendEmptyMessage(1048851);
            }
        });
    }

    /**
     * This runs on every focus gain. On first run (readFirst is true) the agreement dialog is
     * shown, and isShowAgreement limits it to once per activity instance. Once the agreement has
     * been accepted, each focus gain calls startScan again for as long as isScanOnFocus is true.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // readFirst stays true until the agree button is pressed, so a new instance of this screen
        // shows the dialog again if the user has not agreed.
        if (readFirst(this) && isShowAgreement) {
            isShowAgreement = false;
            // 提示弹框
            AgreementDialog agreementDialog = new AgreementDialog(this, generateSp(getResources().getString(R.string.str_home_Prompt_privacy)), null, getResources().getString(R.string.str_home_reminder));

            agreementDialog.setBtName(getResources().getString(R.string.str_home_agree), getResources().getString(R.string.str_home_disagree));
            agreementDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = v.getId();
                    // Stores false, so later focus gains take the scanning branch instead of this
                    // dialog.
                    if (i == R.id.tv_dialog_ok) {
                        writeFirst(HomePagerActivity.this, false);
                        // Only clears isNeedCheck1; no permission request is made here.
                        if (lacksPermissions(HomePagerActivity.this, needPermissions) && isNeedCheck1) {
                            isNeedCheck1 = false;
                        }
                        isScan = true;
                        if (!myAlertDialog.isShowing()) {
                            // Explains the need before asking. searchBluetoothDevice's request
                            // returns before the user answers, so the startScan right after it
                            // sees permissions as they were before the prompt; when the system
                            // prompt closes, the next focus gain runs startScan again.
                            myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_home_Tips2)).setPositiveButton(getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    searchBluetoothDevice();
                                    startScan();
                                }
                            }).setNegativeButton(getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myAlertDialog.dismiss();
                                }
                            }).show();
                        }
                    } else if (i == R.id.tv_dialog_no) {
                        // Declining closes this screen without writing the flag.
                        finish();
                    }
                }
            }).show();
        } else if (!readFirst(this) && isScanOnFocus) {
            // isScanOnFocus is false only from a device match until a connect callback resets it.
            // That keeps focus changes from restarting the scan while a connection is in progress.
            isScan = true;
            startScan();
        }
    }

    /**
     * Only codes 0 and 1001 have a branch. For 1001, sent by searchBluetoothDevice and
     * checkLocationPermissions, any denial offers the app settings page; isPermission, shared with
     * startScan, allows that offer once per instance. An empty grantResults counts as granted in
     * verifyPermissions, so no offer follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUESTCODE) {
            if (!verifyPermissions(grantResults)) {
                isNeedCheck = false;
            }
        } else if (requestCode == 1001) {
            if (!verifyPermissions(grantResults)) {
                if (!myAlertDialog.isShowing() && isPermission) {
                    isPermission = false;
                    myAlertDialog.setGone().setTitle(this.getResources().getString(R.string.str_set_tips)).setMsg(this.getResources().getString(R.string.str_home_Tips1)).setPositiveButton(this.getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoAppDetailIntent(HomePagerActivity.this);
                        }
                    }).setNegativeButton(this.getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myAlertDialog.dismiss();
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Runs on Android 7.0 (API 24) and later, the same test onStop uses, so the receiver is
     * unregistered only when it was registered. bindNetworkToWiFi comes first so the process is
     * pinned to Wi-Fi before any broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // 连接网络
            bindNetworkToWiFi(getApplicationContext());
            initReceiver();
        }
    }

    /**
     * Sets the socket handler again each time this screen comes back to the front, not only at
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        Apps.cmdSocket.setHandler(handler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes the next message 39 ask the device for its board info again.
        index1 = 0;
        // The next focus gain starts the scan again, and onStart the receiver.
        if (scanner != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        // Must match the condition in onStart, which registered netReceiver.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            unregisterReceiver(netReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper created by ConnectWifiUtils.initialize in onCreate.
        connectWifi.release();
    }

    /**
     * Starts cls with the int extra "activity" set to 1; the activity argument serves only as the
     * Intent's context.
     */
    private void startIntent(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("activity", 1);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The back key finishes and removes every task of this app that getAppTasks lists, and
     * returning true consumes the key so the default handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = manager.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                task.finishAndRemoveTask();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the text "null", not a null reference, when nothing was stored.
     */
    private String getDefaultLanguage() {
        return getSharedPreferences("DefaultLanguage", Activity.MODE_PRIVATE).getString("DefaultLanguage", "null");
    }

    /**
     * 检测权限
     */
    private void checkPermissions(String... permissions) {
        // Requests only what findDeniedPermissions lists, under PERMISSION_REQUESTCODE; an empty
        // list requests nothing.
        final List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        if (null != needRequestPermissonList && needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(this, needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]), PERMISSION_REQUESTCODE);
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        // A permission is listed when it is not granted, or when the system reports that a
        // rationale should be shown for it.
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Returns false at the first denied entry; an empty array returns true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for coarse location under request code 1 when it is not granted; otherwise posts
     * message 1 to handler.
     */
    public void startLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * True only for an explicit PERMISSION_DENIED result.
     */
    private static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }


    // 逐个判断你要的权限是否已经通过
    public boolean lacksPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array returns false.
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                Log.e("TAG", "-------没有开启权限");
                return true;
            }
        }
        Log.e("TAG", "-------权限已开启");
        return false;
    }

    /**
     * Prepends the lowest bit each round: for 6 it adds 0, then 1, then 1, giving "110". Zero
     * gives an empty string, which message 39 then pads to eight zeros.
     */
    public static String decimalToBinary(int num) {
        String binary = "";
        while (num != 0) {
            binary = (num % 2) + binary;
            num = num / 2;
        }
        return binary;
    }

    /**
     * On Android 12 and later it asks for the two location and three Bluetooth permissions
     * together under code 1001 when any of the five is not granted; on 6.0 to 11 it defers to
     * checkLocationPermissions. Below 6.0 it does nothing, since permissions are granted at
     * install there.
     */
    public void searchBluetoothDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasPermission1 = PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            boolean hasPermission2 = PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean hasPermission3 = PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            boolean hasPermission4 = PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE);
            boolean hasPermission5 = PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            Log.e(TAG, "Build.VERSION_CODES.S ");
            if (!hasPermission1 || !hasPermission2 || !hasPermission3 || !hasPermission4 || !hasPermission5) {
                PermissionUtils.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(TAG, "Build.VERSION_CODES.M ");
            checkLocationPermissions();
        }
    }

    /**
     * Can send two separate requests in a row: BLUETOOTH under 1003, then the two location
     * permissions under 1001.
     */
    public void checkLocationPermissions() {
        boolean hasPermission1 = PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasPermission2 = PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // 权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 1003);
        }
        if (!hasPermission1 || !hasPermission2) {
            PermissionUtils.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
        }
    }

    /**
     * Deals with one obstacle per call. With Bluetooth and Wi-Fi both on it checks the scan
     * permission for the version, then location: GPS on starts startLeScan, GPS off prompts once.
     * With either radio off it asks to enable Bluetooth first, then Wi-Fi. Prompts guarded by
     * isPermission, isOpenGPS, isOpenWiFi and isOpenBle appear at most once.
     */
    private void startScan() {
        if (blueisenable() && wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the scan permission is BLUETOOTH_SCAN; without it the user is
                // sent to the app settings page, since this screen asks only once per instance.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    if (!myAlertDialog.isShowing() && isPermission) {
                        isPermission = false;
                        myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_home_Tips1)).setPositiveButton(getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoAppDetailIntent(HomePagerActivity.this);
                            }
                        }).setNegativeButton(getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myAlertDialog.dismiss();
                            }
                        }).show();
                    }
                } else {
                    // A scan also needs the GPS provider on; otherwise the location prompt is
                    // shown once.
                    if (isGpsOpen(this)) {
                        isScan = true;
                        startLeScan();
                    } else {
                        if (isOpenGPS) {
                            isOpenGPS = false;
                            openGPS();
                        }
                    }
                }
            } else {
                // Before Android 12, coarse location is the permission checked for scanning.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!myAlertDialog.isShowing() && isPermission) {
                        isPermission = false;
                        myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_home_Tips1)).setPositiveButton(getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoAppDetailIntent(HomePagerActivity.this);
                            }
                        }).setNegativeButton(getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myAlertDialog.dismiss();
                            }
                        }).show();
                    }
                } else {
                    if (isGpsOpen(this)) {
                        isScan = true;
                        startLeScan();
                    } else {
                        if (isOpenGPS) {
                            isOpenGPS = false;
                            openGPS();
                        }
                    }
                }
            }
        } else {
            // Reaching here means Bluetooth or Wi-Fi is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    if (!myAlertDialog.isShowing() && isPermission) {
                        isPermission = false;
                        myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_home_Tips1)).setPositiveButton(getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoAppDetailIntent(HomePagerActivity.this);
                            }
                        }).setNegativeButton(getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myAlertDialog.dismiss();
                            }
                        }).show();
                    }
                    Log.e("blueisenable", "-------blueisenable5");
                }
            }
            // From Android 12 the Bluetooth enable request needs BLUETOOTH_CONNECT; without it
            // nothing more happens in this call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // isOpenBle is static, so the request to enable Bluetooth is made at most once per
                // process, not once per screen.
                if (!blueisenable() && isOpenBle) {
                    isOpenBle = false;
                    Log.e("blueisenable", "-------blueisenable3");
                    // 跳转
                    Intent intentOpen = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intentOpen, 1);
                } else {
                    Log.e("blueisenable", "-------blueisenable4");
                    if (isOpenWiFi) {
                        isOpenWiFi = false;
                        checkWifiStatus();
                    }
                }
            }
        }
    }

    /**
     * Opens this app's page in system settings, where the user can grant permissions by hand.
     */
    public static void gotoAppDetailIntent(Activity activity) {
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(localIntent);
    }

    /**
     * 检查Wi-Fi是否打开
     */
    private void checkWifiStatus() {
        // 获取Wi-Fi服务
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 检查Wi-Fi是否打开
        if (!wifiManager.isWifiEnabled()) {
            // 提示用户打开Wi-Fi
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Shown only while Wi-Fi is off; Cancel just closes the dialog.
            builder.setTitle(R.string.str_set_tips).setMessage(R.string.str_open_wifi).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转到Wi-Fi设置页面
                            Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent2);
                        }
                    })
                    .setNegativeButton(R.string.str_playback_cancel, null).create().show();

        }
    }

    /**
     * Only the GPS provider decides the result, not network location.
     */
    private boolean isGpsOpen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsProvider) {
            return true;
        }
        return false;
    }

    public boolean blueisenable() {
        // Looks up the adapter on every call and stores it in bluetoothadapter, not
        // bluetoothAdapter.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothadapter = bluetoothManager.getAdapter();
        if (bluetoothadapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    private void openGPS() {
        // 提示用户打开定位
        AlertDialog.Builder builder = new AlertDialog.Builder(HomePagerActivity.this);
        // Returning from location settings gives the window focus again, which runs startScan and
        // checks isGpsOpen anew; isOpenGPS keeps this prompt from showing a second time.
        builder.setTitle(R.string.str_set_tips).setMessage(R.string.str_open_gps).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到定位设置页面
                        Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent2, 0);
                    }
                })
                .setNegativeButton(R.string.str_playback_cancel, null).create().show();
    }

    private void startLeScan() {
        // Uses the default adapter and returns without scanning on a device that has none.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) { //如果蓝牙没有开启，申请打开蓝牙
            // The enable request is not waited for; the method goes on to the permission check and
            // the scan.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        }
        // Without fine location nothing is scanned; the request goes out under code 1 and the scan
        // starts on a later call.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // No filters or settings, so every advertiser is reported and scanCallback filters by
        // content. A later call starts again with the same callback without stopping the earlier
        // scan.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        Log.e(TAG, "scanCallback");
    }

    /**
     * Time in ms of the last result let past the 2 s gate; starting at 0 lets the first result
     * through.
     */
    private long current;

    /**
     * Turns one advert of the device into a Wi-Fi join. A result passes only with isScan set, a
     * device name, over 2000 ms since the last one taken, and isConnectWifi set. The scan record
     * becomes lowercase hex; the text after the first "09ff" must start with "6699" and characters
     * 9 to 12 must be "201a", and then the next 12 hex digits become the BSSID handed to
     * connectWifi.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (isScan) {
                if (result.getDevice().getName() != null) {
                    // The 2 s window is shared by all named devices and is used up before the
                    // match test, so an unrelated advert can take the slot.
                    long time = System.currentTimeMillis() - current; // 最多每2s处理一次
                    if (time > 2000) {
                        current = System.currentTimeMillis();
                        if (isConnectWifi) {
                            if (isScan) {
                                // formatHexString gives two lowercase digits per byte with no
                                // separator, so the offsets below count hex characters, two per
                                // byte.
                                String scanRecordHex = formatHexString(result.getScanRecord().getBytes(), false);
                                // split[1] is the text between the first and second "09ff", or to
                                // the end when there is only one.
                                String[] split = scanRecordHex.split("09ff");
                                // Four hex characters at offsets 9 to 12 of the record.
                                String adHeader = scanRecordHex.substring(9, 13);
                                if (split != null && split.length > 1) {
                                    if (split[1].length() > 4) {
                                        String vendorPrefix = split[1].substring(0, 4);
                                        // 厂商数据以6699开头且广播头为201a时视为本设备
                                        if ("6699".endsWith(vendorPrefix) && "201a".endsWith(adHeader)) {
                                            // Clearing both flags stops further matches until a
                                            // ConnectWifiUtils callback sets them back.
                                            isConnectWifi = false;
                                            // 停止扫描WiFi信号
                                            isScan = false;
                                            // The 12 hex digits after the prefix, e.g.
                                            // "aabbccddeeff", become "aa:bb:cc:dd:ee:ff".
                                            String bssid = split[1].substring(4, 16);
                                            bssid = insertCharEveryTwoChars(bssid, ':');
                                            // Apart from the BSSID and the Bluetooth device name
                                            // used as Wi-Fi name, these values are fixed rather
                                            // than read from the advert.
                                            WifiBean wifiBean = new WifiBean();
                                            wifiBean.setBssid(bssid);
                                            wifiBean.setCapabilities("[ESS]");
                                            wifiBean.setLevel(-46);
                                            wifiBean.setState("未连接");
                                            wifiBean.setWifiName(result.getDevice().getName());
                                            // connectWifi gets an empty password and runs only
                                            // while no device is connected.
                                            if (!isConnect) {
                                                connectWifi.connectWifi(wifiBean, "");
                                            }
                                            // Both steps run even when no connect is attempted;
                                            // the ring stays until message 1048850 or 1048851
                                            // hides it.
                                            isScanOnFocus = false;
                                            progress.setVisibility(View.VISIBLE);
                                            Log.e(TAG, "getScanRecord:");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Masks each byte with 0xFF so negative bytes read as two unsigned digits: -1 gives "ff", 10
     * gives "0a". Returns null for a null or empty array; trim drops the space added after the
     * last byte when isSeparator is true.
     */
    public static String formatHexString(byte[] bArray, boolean isSeparator) {
        if (bArray == null || bArray.length < 1) {
            return null;
        }
        StringBuilder hexBuffer = new StringBuilder();
        for (int m = 0; m < bArray.length; m++) {
            String hexItem = Integer.toHexString(bArray[m] & 0xFF);
            if (hexItem.length() == 1) {
                hexItem = "0" + hexItem;
            }
            hexBuffer.append(hexItem);
            if (isSeparator) {
                hexBuffer.append(" ");
            }
        }
        return hexBuffer.toString().trim();
    }


    /**
     * Adds the character after every second one but never at the end: "aabbcc" gives "aa:bb:cc"
     * and "abc" gives "ab:c". Null or empty input is returned as it is.
     */
    public String insertCharEveryTwoChars(String input, char charToInsert) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            result.append(input.charAt(i));
            count++;
            if (count == 2 && i + 1 < input.length()) {
                result.append(charToInsert);
                count = 0;
            }
        }

        return result.toString();
    }

    /**
     * Registered on every onStart and unregistered on onStop, and the same action is added twice.
     * Only CONNECTIVITY_ACTION is acted on in the receiver.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From Android 8.0 the receiver is registered as not exported, so only system broadcasts
        // and this app's own reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(netReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(netReceiver, intentFilter);
        }
    }

    /**
     * For any connectivity change where the active network is Wi-Fi, Ethernet, mobile or absent,
     * it drops the process binding and requests a Wi-Fi network again; other network types are
     * only logged.
     */
    BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(AlbumNotifyHelper.TAG, "AppsName:" + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network also leads to a new Wi-Fi request, so the process binds again
                // once a Wi-Fi network comes up.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    int type = networkInfo.getType();
                    String deviceString = networkInfo.getTypeName();
                    Log.e(AlbumNotifyHelper.TAG, "AppsName:" + deviceString);
                    switch (type) {
                        case ConnectivityManager.TYPE_WIFI:
                            // wifi
                            Log.e(AlbumNotifyHelper.TAG, "Appswifi:" + deviceString);
                            // Unbinding first sends new sockets over the default network until the
                            // Wi-Fi request is answered and binds again.
                            unbindNetwork();
                            bindNetworkToWiFi(getApplicationContext());
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            // 线路 网络
                            Log.e(AlbumNotifyHelper.TAG, "Apps有网络:" + deviceString);

                            unbindNetwork();
                            bindNetworkToWiFi(getApplicationContext());
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            // 移动网络
                            Log.e(AlbumNotifyHelper.TAG, "Apps有网络:" + deviceString);
                            unbindNetwork();
                            bindNetworkToWiFi(getApplicationContext());
                            break;
                    }

                } else {
                    Log.e(AlbumNotifyHelper.TAG, "Apps无网络");
                    unbindNetwork();
                    bindNetworkToWiFi(getApplicationContext());
                }
            }
        }
    };

    /**
     * The Wi-Fi request that no network has answered yet.
     */
    private static ConnectivityManager.NetworkCallback wifiRequest;

    /**
     * Pins all of this process's sockets to a Wi-Fi network, even when the system default network
     * is a different one. Each call registers a new request and releases the one still waiting.
     */
    public static synchronized void bindNetworkToWiFi(Context context) {
        // Static and synchronized on the class, so calls from onStart and from the receiver
        // replace wifiRequest one at a time.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 网络请求
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        // TRANSPORT_ETHERNET 以太网 TRANSPORT_WIFI wifi TRANSPORT_CELLULAR 移动网络
        Log.e("Apps", "Find the network....111111");
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // If no Wi-Fi network ever becomes available, this callback stays registered until the
        // next call, and the process stays unbound.
        if (wifiRequest != null) {
            connectivityManager.unregisterNetworkCallback(wifiRequest);
        }
        // The callback is stored in wifiRequest before requestNetwork can call it back, so
        // onAvailable can compare itself with the field.
        connectivityManager.requestNetwork(request.build(), wifiRequest = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.e("Apps", "Find the network....");
                // Locks the same class monitor as the synchronized method, so the check and clear
                // cannot interleave with a call that replaces wifiRequest.
                synchronized (HomePagerActivity.class) {
                    // A request released by a later call binds nothing.
                    if (wifiRequest != this) {
                        return;
                    }
                    wifiRequest = null;
                }
                // 进程绑定网络
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Binds every socket of this process, not only those of this screen, until
                    // unbindNetwork passes null.
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                // 解除网络请求
                connectivityManager.unregisterNetworkCallback(this);
            }
        });
    }

    /**
     * Uses the field set in onCreate and does nothing while it is null; passing null clears the
     * process binding so the default network is used again.
     */
    private void unbindNetwork() {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

    /**
     * Marks two kinds of text as links: each occurrence of the fixed bracketed marker and each
     * occurrence of the str_Privacy string. Both kinds open PolicyActivity and close this screen.
     */
    private SpannableString generateSp(String msg) {
        String privacyPolicy = getResources().getString(R.string.str_Privacy);
        // 设定字符串的基本风格
        SpannableString sp = new SpannableString(msg);
        // 为每处《法律版权与隐私声明》设定可点击的局部风格
        int markerEnd = 0;
        while (msg.indexOf("《法律版权与隐私声明》", markerEnd) > -1) {
            int i = msg.indexOf("《法律版权与隐私声明》", markerEnd);
            // The marker is 11 characters including both brackets, so the span covers it in full
            // and the next search starts just after it.
            markerEnd = i + 11;
            sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.blue), getResources().getColor(R.color.blue), getResources().getColor(R.color.white), getResources().getColor(R.color.white)) {
                @Override
                public void onSpanClick(View widget) {
                    // 跳转隐私界面
                    Intent intent = new Intent();
                    intent.setClass(HomePagerActivity.this, PolicyActivity.class);
                    startActivity(intent);
                    // Finishing here closes this screen, unlike the personal-center icon, which
                    // opens PolicyActivity and keeps this screen.
                    finish();
                }
            }, i, markerEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        int privacyEnd = 0;
        // Same loop for the localized link text; its own length sets where each span ends.
        while (msg.indexOf(privacyPolicy, privacyEnd) > -1) {
            int i = msg.indexOf(privacyPolicy, privacyEnd);
            privacyEnd = i + privacyPolicy.length();
            sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.blue), getResources().getColor(R.color.blue), getResources().getColor(R.color.white), getResources().getColor(R.color.white)) {
                @Override
                public void onSpanClick(View widget) {
                    Intent intent = new Intent();
                    intent.setClass(HomePagerActivity.this, PolicyActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, i, privacyEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /**
     * commit writes synchronously, so a readFirst right after already sees the new value.
     */
    public static void writeFirst(Context context, boolean isFirst) {
        SharedPreferences.Editor editor = context.getSharedPreferences("First", Context.MODE_PRIVATE).edit();
        editor.putBoolean("First", isFirst);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install counts as first run until writeFirst(false).
     */
    public static boolean readFirst(Context context) {
        return context.getSharedPreferences("First", Context.MODE_PRIVATE).getBoolean("First", true);
    }

    /**
     * Message code for the device-found dialog; msg.obj must be the device name as a String.
     */
    private static final int SHOW_DIALOG = 0x110001;

    /**
     * Created on the main thread with this activity, so its cases can change views directly. Every
     * message returns true, including codes with no case.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG:// 弹框显示
                    String obj = (String) msg.obj;
                    // Shows the dialog 100 ms later through iv_isConnect rather than at once.
                    iv_isConnect.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_home_Discover_device) + obj).setPositiveButton(getResources().getString(R.string.str_home_To_connect), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Pressing connect sets the static isReception false
                                            // and opens Wi-Fi settings for the user to join by
                                            // hand.
                                            isReception = false;
                                            myAlertDialog.dismiss();
                                            Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                            startActivity(intent2);
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.str_playback_cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            myAlertDialog.dismiss();
                                        }
                                    }).show();
                        }
                    }, 100);
                    return true;
                case 39:        //Already Connect
                    // The device is connected: msg.obj must be the battery percent as an Integer,
                    // and with CmdSocket.newEquipment msg.arg1 carries the status bits.
                    isConnect = true;
                    isReception = false;
                    tv_tips.setText(getResources().getString(R.string.str_home_Connection_succeeded));
                    // Adds one to the stored count once per connection; message 40 sets mCount
                    // again.
                    if (mCount) {
                        mCount = false;
                        SwitchConfig.writeSSid(HomePagerActivity.this, SwitchConfig.readSSid(HomePagerActivity.this) + 1);
                    }
                    tv_tips.setTextColor(getResources().getColor(R.color.green1));
                    iv_isConnect.setImageResource(R.drawable.iv_connect_wifi);

                    tv_start.setBackground(getResources().getDrawable(R.drawable.iv_connect));
                    tv_start.setText(R.string.str_home_start);

                    // A non-Integer obj would throw a ClassCastException here.
                    int power = (int) msg.obj;// battery capacity
                    // Board info is asked from the device at Apps.gIpAddr at most once per
                    // connection, as index1 describes.
                    if (HomePagerActivity.index1 < 1) {
                        String text = NativeLibs.nativeCmdGetBoardInfo(Apps.gIpAddr);
                        Log.e(TAG, "text: " + text);
                        if (text != null && text.length() > 0) {
                            HomePagerActivity.index1++;
                            try {
                                JSONObject json = new JSONObject(text);
                                String ssidHead = json.getString("ssid_head");
                                Log.e(TAG, "text: " + json);
                                // Substring tests run in order and the first match wins, so H5Pro
                                // must come before H5, which it contains; an unknown head falls
                                // back to P1.
                                if (ssidHead.contains("P1")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P1");
                                    mDevice = "JesHome-P1";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("P2")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P2");
                                    mDevice = "JesHome-P2";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("P3")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P3");
                                    mDevice = "JesHome-P3";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("P5")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P5");
                                    mDevice = "JesHome-P5";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("P4")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P4");
                                    mDevice = "JesHome-P4";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("H6")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "H6");
                                    mDevice = "JesHome-H6";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("H9")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "H9");
                                    mDevice = "JesHome-H9";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("H5Pro")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "H5Pro");
                                    mDevice = "JesHome-H5Pro";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("H5")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "H5");
                                    mDevice = "JesHome-H5";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("N2")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "N2");
                                    mDevice = "JesHome-N2";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("N1")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "N1");
                                    mDevice = "JesHome-N1";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("T1")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "T1");
                                    mDevice = "JesHome-T1";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("M1")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "M1");
                                    mDevice = "JesHome-M1";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("Find X")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "Find X");
                                    mDevice = "Find X";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("earclean-Find")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "earclean-Find");
                                    mDevice = "earclean-Find";
                                    HomePagerActivity.index1 = 6;
                                } else if (ssidHead.contains("iS EarCleaner")) {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "iS EarCleaner");
                                    mDevice = "iS EarCleaner";
                                    HomePagerActivity.index1 = 6;
                                } else {
                                    SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P1");
                                    mDevice = "JesHome-P1";
                                    HomePagerActivity.index1 = 6;
                                }
                            } catch (JSONException e) {
                                // Text that is not valid JSON still stores P1 but leaves mDevice
                                // as it was and index1 at 1, so there is no retry.
                                SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P1");
                                e.printStackTrace();
                            }
                        } else {
                            // With no reply P1 is stored and index1 stays 0, so the next message
                            // 39 asks again.
                            SwitchConfig.writeWifiName(HomePagerActivity.this, "JesHome-" + "P1");
                        }
                    }
                    // 用设备名做判断
                    if (mDevice.contains("N2") || mDevice.contains("N1") || mDevice.contains("T1")) {
                        iv_device_battery.setImageResource(R.drawable.iv_device_battery1);
                    } else {
                        iv_device_battery.setImageResource(R.drawable.iv_device_battery);
                    }
                    if (CmdSocket.newEquipment) {
                        // arg1 in binary, left-padded to 8 digits: for arg1 = 3 this is
                        // "00000011". Values above 255 give more digits, and the tests below still
                        // count from the right.
                        String statusBits = decimalToBinary(msg.arg1);

                        if (statusBits.length() < 8) {
                            String str = "";
                            for (int i = 0; i < 8 - statusBits.length(); i++) {
                                str += "0";
                            }
                            statusBits = str + statusBits;
                        }
                        // Counting bit 0 as the rightmost digit. Bits 7 and 4, and bit 2, the error
                        // code, are not shown here.
                        // 10%低电
                        if (!statusBits.substring(statusBits.length() - 4, statusBits.length() - 3).equals("1")) {
                            Apps.mLowPower10 = true;
                        }
                        // 充电状态
                        boolean isChargingBit = statusBits.substring(statusBits.length() - 1).equals("1");//充电中
                        //充(满)电状态 bit2 1-完全充满 0-未完全充满
                        boolean isFullElectric = statusBits.substring(statusBits.length() - 2, statusBits.length() - 1).equals("1");
                        // The rightmost digit (bit 0) is the charging flag and the next (bit 1)
                        // the full flag: arg1 = 3 sets both, so both labels read Already full.
                        if (isChargingBit) {    //正在充电
                            // Apps.mCharging is set false while the charging bit is 1 and true
                            // when it is 0.
                            Apps.mCharging = false;
                            if (isFullElectric) {       //已经充满
                                tv_battery.setText(R.string.str_home_Already_full);
                                tv_min.setText(R.string.str_home_Already_full);
                            } else {        //充电中
                                tv_battery.setText(R.string.str_home_Charging);
                                tv_min.setText(R.string.str_home_Charging);
                            }
                        } else {
                            Apps.mCharging = true;
                            // 根据电量估算剩余分钟数
                            int min = 0;
                            // Minutes by model group. P5, M1, Find X and the H models get 1 minute
                            // per percent below 20, then 0.875 per percent above it: 10% gives 10,
                            // and 60% gives 40 * 0.875 + 20 = 55.
                            if (mDevice != null && mDevice.contains("P5") || mDevice.contains("M1") || mDevice.contains("Find X") || mDevice.contains("H6") || mDevice.contains("H9") || mDevice.contains("H5Pro") || mDevice.contains("H5")) {
                                if (power < 20) {
                                    min = power * 20 / 20;
                                } else {
                                    min = (int) ((power - 20) * 0.875 + 20);
                                }
                            } else if (mDevice != null && mDevice.contains("P4") && mlanguage.contains("zh")) {
                                if (power < 20) {
                                    min = power * 15 / 20;
                                } else {
                                    min = (int) ((power - 20) * 0.4375 + 15);
                                }
                            } else if (mDevice != null && mDevice.contains("N2") || mDevice.contains("N1") || mDevice.contains("T1")) {
                                if (power == 0) {
                                    min = 0;
                                } else {
                                    min = power * 45 / 100;
                                }
                            } else {
                                if (power < 20) {
                                    min = power * 15 / 20;
                                } else {
                                    min = (int) ((power - 20) * 0.63 + 15);
                                }
                            }
                            tv_battery.setText(power + "%");
                            tv_min.setText(min + getResources().getString(R.string.str_home_Minute));
                        }
                    } else {
                        // 根据电量估算剩余分钟数
                        int min = 0;
                        if (mDevice != null && mDevice.contains("P5") || mDevice.contains("M1") || mDevice.contains("Find X") || mDevice.contains("H6") || mDevice.contains("H9") || mDevice.contains("H5Pro") || mDevice.contains("H5")) {
                            if (power < 20) {
                                min = power * 20 / 20;
                            } else {
                                min = (int) ((power - 20) * 0.875 + 20);
                            }
                        } else if (mDevice != null && mDevice.contains("P4") && mlanguage.contains("zh")) {
                            if (power < 5) {
                                min = power * 5 / 5;
                            } else {
                                min = (int) ((power - 5) * 0.264 + 5);
                            }
                        } else if (mDevice != null && mDevice.contains("N2") || mDevice.contains("N1")) {
                            if (power == 0) {
                                min = 0;
                            } else {
                                min = power * 45 / 100;
                            }
                        } else {
                            if (power < 20) {
                                min = power * 15 / 20;
                            } else {
                                min = (int) ((power - 20) * 0.63 + 15);
                            }
                        }
                        tv_battery.setText(power + "%");
                        tv_min.setText(min + getResources().getString(R.string.str_home_Minute));
                    }
                    break;
                case 40: // 断开连接
                    // Each message 40 adds one to Apps.mReturnHome; only the tenth resets the
                    // display, the stream counters and the low-power flag, and starts the count
                    // again from 0. Earlier counts change nothing on screen.
                    Apps.mReturnHome++;
                    if (Apps.mReturnHome >= 10) {
                        isConnect = false;
                        // Lets the next connection add one to the stored count again.
                        mCount = true;
                        tv_tips.setText(R.string.str_home_not_connected);
                        tv_tips.setTextColor(getResources().getColor(R.color.gules));

                        iv_isConnect.setImageResource(R.drawable.iv_not_connected);
                        tv_start.setBackground(getResources().getDrawable(R.drawable.iv_not_connect));
                        tv_start.setText(R.string.str_btn_not_connected);
                        tv_battery.setText("— —");
                        tv_min.setText("— —");
                        StreamSelf.version = 0;
                        StreamSelf.index = 0;
                        Apps.mReturnHome = 0;
                        Apps.mLowPower10 = true;
                    }
                    break;
                // 1048850 comes from the connect success callbacks and 1048851 from the failure
                // ones; both only hide the ring.
                case 1048850:
                    progress.setVisibility(View.GONE);
                    break;
                case 1048851:
                    progress.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    });

    /**
     * One listener for every tappable view, chosen by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_start || id == R.id.iv_start || id == R.id.layout_tips) {
                // Connected: straight to MainActivity.
                if (isConnect) {    //Contect device Success
                    startIntent(HomePagerActivity.this, MainActivity.class);
                } else {        //Connect failure
                    // Not connected: the first tap ever shows NotConnectedActivity and clears the
                    // stored flag; later taps open system Wi-Fi settings.
                    if (SwitchConfig.readHomeFirst1(HomePagerActivity.this)) {
                        SwitchConfig.writeHomeFirst1(HomePagerActivity.this, false);
                        startIntent(HomePagerActivity.this, NotConnectedActivity.class);
                    } else {
                        // 跳转到WiFi界面
                        Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent2);
                    }
                }
            } else if (id == R.id.btn_confirm) {
                layout_tips1.setVisibility(View.GONE);
            } else if (id == R.id.iv_personalcenter) {
                // Opens PolicyActivity through startIntent and keeps this screen open.
                startIntent(HomePagerActivity.this, PolicyActivity.class);
            } else if (id == R.id.iv_Home_photo) {
                startIntent(HomePagerActivity.this, PlaybackActivity.class);
            } else if (id == R.id.iv_contact_us) {

                // Contact dialog with only a confirm button, which closes it.
                myAlertDialog.setGone().setTitle(getResources().getString(R.string.str_set_tips)).setMsg(getResources().getString(R.string.str_contact_tips)).setPositiveButton(getResources().getString(R.string.str_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        myAlertDialog.dismiss();
                    }
                }).show();
            }
        }
    };
}
