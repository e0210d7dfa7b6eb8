/*
 * Shows one door lock and drives its Bluetooth LE session. It loads the lock's details from the
 * server, formats the MAC address and connects through BleManager. Each notification from the lock
 * starts the next step: clock sync, then battery level, then (for "N" locks) signal strength and
 * user sync. The unlock button is enabled only once that chain finishes. Outgoing frames are ASCII
 * text: a two-character packet number, a two-character command code, then the payload. Replies are
 * routed by the same command code in bleNotifyCallback. The BLE callbacks, the record-polling
 * threads and the UI share mutable fields (typeS, mbleDevice, needRead, LoopThread, uidBeans,
 * kaiguan), so the order of steps matters.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.application.CollieryApplication;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.DeviceDetailsBean;
import com.prinedex.intelligentdoorlock.bean.PersonnelSynchronizationBean;
import com.prinedex.intelligentdoorlock.bean.Secret;
import com.prinedex.intelligentdoorlock.bean.SynchronizationSucceededBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalBlueDevice;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;
import com.prinedex.intelligentdoorlock.module.equipment.activity.DeviceDetailsActivity;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.LogUtils;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备 开锁界面
 */
public class MyHomeActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlDoorlock;
    private TextView tvDeviceDetails;
    private TextView tv_title;
    private UserBean userBean;
    /**
     * Family id from the launching intent, -1 when absent; only passed on to the details screen.
     */
    private int familyId;
    /**
     * Colon-separated MAC address built in getdata(); null until the device details arrive.
     */
    private String MAC;
    private String type;
    private String name;
    /**
     * Server id of the device. It is sent with every device update, record upload and details
     * request.
     */
    private String id;
    /**
     * Lock UID from the server. For "N" locks it is the payload of the unlock frame.
     */
    private String uid;
    /**
     * Latest parsed device details; onClick reads uuid and userNo from it for "B" locks.
     */
    private DeviceDetailsBean bean;
    private Secret secretBean;
    /**
     * Device handed over by onConnectSuccess; every write and notify uses it, so commands only
     * work after a connection succeeds.
     */
    private BleDevice mbleDevice;
    /**
     * First character of the device type, "N" or "B". It selects the command flow and the service
     * and characteristic UUIDs; it is null until getdata() succeeds.
     */
    private String typeS;
    private String roomId;
    private ImageView iv_back;
    private int equipmentpos;
    private String bg_url;
    private View ll_content;
    /**
     * Most recent result dialog created by nlocking(); write and connection callbacks dismiss it
     * two seconds later if one exists.
     */
    private AlertDialog dialog;
    /**
     * True after onConnectSuccess and false after a failed connection; passed to the details
     * screen.
     */
    private boolean isConnected;
    /**
     * Unlock gate: 1 at start and 2 once sync finishes (user sync for "N", battery upload for
     * "B"); onClick ignores the lock area until it is 2.
     */
    private int kaiguan = 1;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_myhome;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Reads the intent extras first, because initview() needs name for the title and getdata()
        // needs id for the request.
        userBean = UserBean.getUserBean();
        familyId = getIntent().getIntExtra("familyId", -1);
        id = getIntent().getStringExtra("id");
        equipmentpos = getIntent().getIntExtra("equipmentpos", -1);
        roomId = getIntent().getStringExtra("roomId");
        name = getIntent().getStringExtra("name");
        type = getIntent().getStringExtra("type");
        bg_url = getIntent().getStringExtra("bg_url");
        Log.e("zt", "roomId--" + roomId);
        // Views must be bound before getdata(), because its callbacks touch rlDoorlock through the
        // later sync chain.
        initview();
        getdata();
    }

    /**
     * Requests the device details and then starts the Bluetooth connection. Nothing else in the
     * activity runs until this response arrives, so a network failure leaves the lock button
     * disabled.
     */
    private void getdata() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", userBean.getUserToken());
        map.put("id", "" + id);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/device/view.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "设备详情==>" + json.toString());
                // The parsed bean is stored before the null check, so a failed parse sets the
                // field to null.
                DeviceDetailsBean bean = FastJsonTools.getBean(json.toString(), DeviceDetailsBean.class);
                MyHomeActivity.this.bean = bean;
                if (bean != null) {
                    int code = json.getInt("code");
                    if (code == 0) {
                        String type = bean.getType();
                        // Only the first character of the type is used; for example a type
                        // starting with "N" gives typeS "N".
                        typeS = type.substring(0, 1);
                        Log.e("蓝牙", "--设备类型--" + typeS);
                        // An "N" lock cannot be opened without a UID, so the flow stops here with
                        // a toast and no connection is attempted.
                        if (TextUtils.isEmpty(bean.getUid()) && typeS.equals("N")) {
                            ToastUtils.showShort(getString(R.string.un_sign));
                            return;
                        }
                        uid = bean.getUid();
                        // Inserts a colon every two characters. Each insert index counts the
                        // colons already added: 2, then 5, 8, 11 and 14. A 12-character MAC
                        // becomes 17 characters in the form XX:XX:XX:XX:XX:XX.
                        StringBuffer stringBuffer = new StringBuffer(bean.getMac());
                        stringBuffer.insert(2, ":");
                        StringBuffer stringBuffer2 = new StringBuffer(stringBuffer);
                        stringBuffer2.insert(5, ":");
                        StringBuffer stringBuffer3 = new StringBuffer(stringBuffer2);
                        stringBuffer3.insert(8, ":");
                        StringBuffer stringBuffer4 = new StringBuffer(stringBuffer3);
                        stringBuffer4.insert(11, ":");
                        StringBuffer stringBuffer5 = new StringBuffer(stringBuffer4);
                        stringBuffer5.insert(14, ":");
                        MAC = String.valueOf(stringBuffer5);
                        Log.e("蓝牙", "--mac地址--" + MAC + ",bleGattCallback=" + bleGattCallback);
                        if (ObjectUtils.isNotEmpty(BleManager.getInstance())) {
                            // Drops any existing connection first, so only this lock is connected
                            // when the new connect starts.
                            BleManager.getInstance().disconnectAllDevice();
                            BleManager.getInstance().connect(MAC, bleGattCallback);
                        }
                    } else {
                        String msg = json.getString("msg");
                        ToastUtils.showShort(msg);
                    }
                }
            }
        });
    }


    /**
     * Binds the views, keeps the lock control disabled until sync completes, and loads an optional
     * background image.
     */
    private void initview() {
        rlDoorlock = findViewById(R.id.rl_doorlock);
        tvDeviceDetails = findViewById(R.id.tv_device_details);
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(name);
        iv_back = findViewById(R.id.iv_back);
        ll_content = findViewById(R.id.ll_content);

        // Disabled here and enabled only by the sync chain (device_uidSyc, uidSycSuccess or
        // uploadBattery).
        rlDoorlock.setEnabled(false);



        rlDoorlock.setOnClickListener(this);
        tvDeviceDetails.setOnClickListener(this);
        iv_back.setOnClickListener(this);

        if (!TextUtils.isEmpty(bg_url)) {
            // The image is loaded only when bg_url is non-empty; Glide delivers the drawable
            // asynchronously and it becomes the content background.
            Glide.with(this).load(bg_url).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    ll_content.setBackground(resource);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
            // Dispatches on the clicked view: the lock area sends an unlock frame, the details
            // link opens DeviceDetailsActivity, and the back icon goes through onBackPressed.
            int viewId = view.getId();
            //开关
            if (viewId == R.id.rl_doorlock) {
                    // Clicks before sync completes do nothing, because kaiguan is still 1.
                    if (kaiguan == 2) {
                        // "B" locks need a ciphertext from the server for each unlock; other locks
                        // send their stored UID directly.
                        if (typeS.equals("B")) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("uuid", bean.getUuid());
                            map.put("text",bean.getUserNo());
                            Log.e("zt", "获取密文接口参数 uuid=" + bean.getUuid() + ",text=" + bean.getUserNo());
                            mRetrofit.postToXinge("https://iot.doorlock.example/rest/tool/lock.htm", map, new BaseSubscriber() {
                                @Override
                                public void onError(ExceptionHandle.ResponeThrowable e) {
                                    Log.e("zt", "获取密文失败");
                                }

                                @Override
                                public void onSuccess(JSONObject json) throws JSONException { //00 00 序号 密码 CRC8校验
                                    Log.e("zt", "获取密文成功");
                                    secretBean = FastJsonTools.getBean(json.toString(), Secret.class);
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("00");
                                    sb.append("00");
                                    sb.append(getId(bean.getUserNo()));
                                    String password = secretBean != null ? secretBean.getPassword() : null;
                                    sb.append(password);
                                    sb.append(GlobalTool.CheckCrc8(getId(bean.getUserNo()) + password, (getId(bean.getUserNo()) + password).length()));
                                    Log.e("蓝牙---", "B设备开锁指令已生成");
                                    // The frame is passed as ASCII characters to hexToBytes; the
                                    // lock answers with command "00", which is handled in
                                    // bleNotifyCallback.
                                    BleManager.getInstance().write(
                                            mbleDevice,
                                            GlobalBlueDevice.getSERVICE_UUID(typeS),
                                            GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                                            BleDeviceUtils.hexToBytes(sb.toString().getBytes()),
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    // The dialog field holds the previous result dialog,
                                                    // if any; it closes two seconds after the write
                                                    // completes, whether or not the write succeeded.
                                                    if (dialog != null) {
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                dialog.dismiss();
                                                            }
                                                        }, 2000);
                                                    }
                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                    if (dialog != null) {
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                dialog.dismiss();
                                                            }
                                                        }, 2000);
                                                    }
                                                }
                                            });
                                }
                            });
                        } else {
                            // Frame for non-"B" locks: "00" + "00" + UID + CRC8 of the UID over
                            // its full length.
                            StringBuilder sb = new StringBuilder();
                            sb.append("00");
                            sb.append("00");
                            String crc8Code = GlobalTool.CheckCrc8(uid, uid.length());
                            sb.append(uid);
                            sb.append(crc8Code);
                            Log.e("蓝牙", "N设备开锁指令已生成");

                            BleManager.getInstance().write(
                                    mbleDevice,
                                    GlobalBlueDevice.getSERVICE_UUID(typeS),
                                    GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                                    BleDeviceUtils.hexToBytes(sb.toString().getBytes()),
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            if (dialog != null) {
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 2000);
                                            }
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                            if (dialog != null) {
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 2000);
                                            }
                                        }
                                    });
                        }

                    }
            } else if (viewId == R.id.tv_device_details) {
                    // Every value is passed as a string except familyId, equipmentpos and
                    // isConnected; prefixing "" turns a null field into the text "null".
                    Intent intent = new Intent(MyHomeActivity.this, DeviceDetailsActivity.class);
                    intent.putExtra("familyId", familyId);
                    intent.putExtra("equipmentpos", equipmentpos);
                    intent.putExtra("id", "" + id);
                    intent.putExtra("uid", "" + uid);
                    intent.putExtra("type", "" + type);
                    intent.putExtra("typeS", "" + typeS);
                    intent.putExtra("roomId", "" + roomId);
                    intent.putExtra("isConnected", isConnected);
                    startActivity(intent);
            } else if (viewId == R.id.iv_back) {
                    onBackPressed();
            }
    }

    /**
     * Formats userNo as lower-case hex, left-padded with zeros to four digits: 5 becomes "0005"
     * and 300 ("12c") becomes "012c". Values above 0xFFFF come back longer than four digits, and
     * negative values give eight digits.
     */
    private String getId(int userNo) {
        String hex = Integer.toHexString(userNo);
        if (hex.length() == 1) {
            return "000" + hex;
        }
        if (hex.length() == 2) {
            return "00" + hex;
        }
        if (hex.length() == 3) {
            return "0" + hex;
        }
        if (hex.length() == 4) {
        }
        return hex;
    }

    //断开连接
    @Override
    public void onBackPressed() {
        // Disconnects after the default back handling; reached from the back icon.
        super.onBackPressed();
        Log.e("zt", "myHomeActivity   onBackPressed  蓝牙断开连接");
        BleManager.getInstance().disconnectAllDevice();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super means the default back handling is not started on
        // key down; the back key is handled in onKeyUp instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.d("zt", "onKeyDown");
            return false;
        } else
            return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hardware back disconnects every device and finishes the activity directly, without
            // going through onBackPressed.
            BleManager.getInstance().disconnectAllDevice();
            LogUtils.d("zt", "onKeyUp");
            finish();
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Set by device_uidSyc as soon as any user with a UID is about to be written. It decides
     * whether that method enables the lock button immediately.
     */
    boolean isSendCmd = false;
    /**
     * Connection callback passed to BleManager.connect in getdata(). On success it stores the
     * device and starts the command chain with a clock sync.
     */
    BleGattCallback bleGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {
            Log.e("蓝牙---", "--开始连接--");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Clearing the flag tells the details screen the lock is not connected.
            isConnected = false;
            Log.e("蓝牙---", "--连接失败--code=" + exception.getCode() + ",description=" + exception.getDescription());
            ToastUtils.showShort("连接失败,设备未找到");
            if (dialog != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                }, 2000);
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            isConnected = true;
            Log.e("蓝牙---", "--连接成功--" + bleDevice + "设备类型=" + typeS);

            // The device is stored in the BleDeviceUtils singleton and the application, so other
            // screens can reuse the connection; mbleDevice is what this activity writes to.
            BleDeviceUtils.getInstance().setBleDevice(bleDevice);
            CollieryApplication.getInstance().setGlobalBlueDevice(bleDevice);
            mbleDevice = bleDevice;
            CollieryApplication.getInstance().setGlobalBleConnect(true);
            ToastUtils.showShort("设备连接成功");
            // The RSSI measured by the phone is read here and uploaded as the signal value in
            // bleRssiCallback.
            BleManager.getInstance().readRssi(mbleDevice, bleRssiCallback);

            // Both branches enable notifications on the same service and characteristic, twice
            // each; replies from the lock arrive in bleNotifyCallback.
            if (typeS.equals("N")) {
                BleManager.getInstance().notify(
                        mbleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb",
                        bleNotifyCallback);
                BleManager.getInstance().notify(
                        mbleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb",
                        bleNotifyCallback);
            }
            if (typeS.equals("B")) {
                BleManager.getInstance().notify(
                        mbleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb",
                        bleNotifyCallback);
                BleManager.getInstance().notify(
                        mbleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb",
                        bleNotifyCallback);
            }
            // Sends the first command of the chain. Its reply (command "01") triggers the battery
            // request.
            device_clksyc();

        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.e("蓝牙---", "--连接中断--");
            ToastUtils.showShort("设备断开");
            // Clearing needRead makes every polling loop exit after its current iteration.
            needRead = false;
        }

    };

    /**
     * Uploads the RSSI read at connect time through uploadNBSi, for both lock types.
     */
    BleRssiCallback bleRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiFailure(BleException exception) {
            Log.e("蓝牙---", "--读取设备的信号强度失败--");
        }

        @Override
        public void onRssiSuccess(int rssi) {
            Log.e("蓝牙---", "--读取设备的信号强度成功--" + rssi);
            String rssiText = String.valueOf(rssi);
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(rssiText);
            uploadNBSi(rssi + "");
        }
    };

    BleReadCallback bleReadInfoCallback = new BleReadCallback() {

        @Override
        public void onReadSuccess(byte[] data) {
            Log.e("蓝牙---", "--读特征值数据成功--" + BleDeviceUtils.hex2str(data, data.length));
            StringBuilder sb = new StringBuilder();
            char[] c = new char[data.length];
            for (int i = 0; i < data.length; i++) {
                c[i] = (char) data[i];
            }
            sb.append(c);
        }

        @Override
        public void onReadFailure(BleException exception) {
            Log.e("蓝牙---", "--读特征值数据失败--");
        }
    };


    /**
     * Read by the polling threads and written from BLE callbacks, so it is volatile. While true,
     * the current LoopThread keeps requesting unlock records.
     */
    private volatile boolean needRead = true;
    //开锁记录轮询线程，同一时间只有最新的一个在轮询
    private volatile Thread LoopThread;

    /**
     * Parses each notification as a hex string: characters 0-1 are the packet number and 2-3 the
     * command code. It assumes at least two bytes, because shorter data makes the substring calls
     * throw. Each code moves the sync chain forward or handles a reply.
     */
    BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {

        @Override
        public void onNotifySuccess() {
            Log.e("蓝牙---", "--打开通知成功--");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            Log.e("蓝牙---", "--打开通知失败--");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            Log.e("蓝牙---", "--接收数据-MyHomeActivity-参数码" + BleDeviceUtils.hex2str(data, data.length));
            String ReadText = BleDeviceUtils.hex2str(data, data.length);

            if (!TextUtils.isEmpty(ReadText)) {
                String packnumber = ReadText.substring(0, 2);  //包序号 一般00开始
                String cmd = ReadText.substring(2, 4);       //具体操作
                Log.e("蓝牙", "cmd2=" + cmd);
                // Battery reply: the rest of the string is parsed as hex, so "50" is uploaded as
                // 80. "N" locks then ask for signal strength after a 200 ms pause on this callback
                // thread.
                if (cmd.equals("02")) {
                    String dainliang = ReadText.substring(4);
                    Log.e("蓝牙", "设备电量" + dainliang);
                    uploadBattery(Integer.parseInt(dainliang, 16) + "");
                    if (typeS.equals("N")) {
                        try {
                            Thread.sleep(200);
                            getNBRssi();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (cmd.equals("10")) {  //读取信号强度
                    String signal = ReadText.substring(4);
                    Log.e("蓝牙", "信号强度" + signal);
                    if (typeS.equals("N")) {
                        uploadNBSi(Integer.parseInt(signal, 16) + "");
                    }
                    if (typeS.equals("N")) {
                        getUidSyc();
                    }
                } else if (cmd.equals("05")) {   //开锁记录
                    // Packet number "01" means failure. Polling stops, and isRecordFail lets the
                    // next successful "N" unlock restart it. The interrupt only wakes a sleeping
                    // thread; the loop itself exits because needRead is false.
                    if (packnumber.equals("01")) {  //1 失败
                        Log.e("蓝牙", "开锁记录同步失败");
                        isRecordFail = true;
                        needRead = false;
                        if (LoopThread!=null) {
                            LoopThread.interrupt();
                        }
                    } else {
                        if (typeS.equals("B")) {
                            // 记录由连续的十六进制时间字段、开门类型和开门结果组成
                            String year = ReadText.substring(4, 8);
                            String year1 = ReadText.substring(8, 10);
                            String month = ReadText.substring(10, 12);
                            String day = ReadText.substring(12, 14);
                            String hour = ReadText.substring(14, 16);
                            String minute = ReadText.substring(16, 18);
                            String second = ReadText.substring(18, 20);
                            String kaimentype = ReadText.substring(20, 22);         //开门类型
                            String kaimenjg = ReadText.substring(22, 24);         //开门结果
                            Log.d("蓝牙", "--" + year + "year=" + year1 + "month=" + month + ",day=" + day + ",hour=" + hour + ",minute=" + minute + ",second=" + second + ",keyType=" + kaimentype + ",keyResult=" + kaimenjg);
                            Log.d("蓝牙", "--" + decodeHEX(year) + "year===" + decodeHEX(year1));
                            int yearint = decodeHEX(year);
                            int year1int = decodeHEX(year1);
                            int monthint = decodeHEX(month);
                            int dayint = decodeHEX(day);
                            int hourint = decodeHEX(hour);
                            int minuteint = decodeHEX(minute);
                            int secondint = decodeHEX(second);
                            int kaimentypeint = decodeHEX(kaimentype);
                            int kaimenjgint = decodeHEX(kaimenjg);
                            uploadRecorder(yearint + "/" + year1int + "/" + monthint + "/" + dayint + "/" + hourint + "/" + minuteint + "/" + secondint + "/" + kaimentypeint + "/" + kaimenjgint);
                        } else {
                            // For non-"B" locks the payload after the header is uploaded unchanged
                            // as the record string.
                            String kaimen = ReadText.substring(4);
                            uploadRecorder(kaimen);
                        }
                    }
                } else if (cmd.equals("00")) {  //返回开锁结果

                    if (typeS.equals("B")) {
                        // For "B" locks, packet number "00" means the unlock succeeded. Success
                        // shows the dialog and starts a new polling thread; assigning LoopThread
                        // makes any older loop stop at its next check.
                        if (packnumber.equals("00")) {  //1 失败
                            ToastUtils.showShort("开锁成功");
                            nlocking(1);
                            needRead = true;
                            LoopThread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A loop exits as soon as another thread replaces LoopThread
                                    // or needRead turns false. Each pass waits 1000 ms, plus 300
                                    // ms inside RecorderSyc, before it requests a record.
                                    while (needRead && LoopThread == Thread.currentThread()) {
                                        try {
                                            Thread.sleep(1000);
                                            RecorderSyc(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            LoopThread.start();
                        } else {
                            ToastUtils.showShort("开锁失败");
                            nlocking(2);
                        }
                    } else {
                        String OK = ReadText.substring(4);
                        // For "N" locks, any "1" in the payload counts as success.
                        if (OK.contains("1")) {
                            ToastUtils.showShort("开锁成功");
                            nlocking(1);
                            // Polling restarts only if a record request was written before and the
                            // last record reply was a failure; isRecordFail is cleared after every
                            // successful "N" unlock.
                            if (isSendRecord) {
                                if (isRecordFail) {
                                    needRead = true;
                                    LoopThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            while (needRead && LoopThread == Thread.currentThread()) {
                                                try {
                                                    Thread.sleep(1000);
                                                    RecorderSyc(1);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    LoopThread.start();
                                }
                            }
                            isRecordFail = false;
                        } else {
                            ToastUtils.showShort("开锁失败");
                            nlocking(2);
                        }
                    }
                } else if (cmd.equals("01")) {  //01 时钟同步
                    // A clock-sync reply with "01" in the packet number sends the time again. Any
                    // other packet number counts as success and requests the battery level, which
                    // starts the next step.
                    if (packnumber.contains("01")) {
                        device_clksyc();
                    } else {
                        clksyc_result(true);
                        getBattery();  //获取电量
                    }
                } else if (cmd.equals("11")) {    //同步用户
                    // Each user-sync reply removes the oldest user waiting in the queue, whatever
                    // the result. A failed reply therefore drops that user without a server
                    // update; only "00" marks it synced on the server.
                    PersonnelSynchronizationBean.ListBean uidBean = uidBeans.poll();
                    if (packnumber.equals("00") && uidBean != null) {
                        uidSycSuccess(userBean.getUserToken(), uidBean.getId());
                    }
                } else if (cmd.equals("06") || cmd.equals("03") || cmd.equals("04") || cmd.equals("12") || cmd.equals("20")) {
                    EventBusModel model = new EventBusModel();
                    model.setType(cmd);
                    model.setMessage(ReadText);
                    Log.e("蓝牙", "发送EventBus");
                    EventBus.getDefault().post(model);
                }
            } else {
                ToastUtils.showShort("接收到的数据为空");
            }
        }
    };

    /**
     * Sends "0001" followed by the current Unix time in seconds as decimal ASCII digits; a
     * 10-digit timestamp gives a 14-byte array before hexToBytes. It first sleeps 800 ms on the
     * calling thread, which for connect and notify replies is the BLE callback thread.
     */
    private void device_clksyc() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String dateString = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] data = new byte[dateString.getBytes().length + 4];
        data[0] = (byte) "00".charAt(0);
        data[1] = (byte) "00".charAt(1);
        data[2] = (byte) "01".charAt(0);
        data[3] = (byte) "01".charAt(1);
        System.arraycopy(dateString.getBytes(), 0, data, 4, dateString.getBytes().length);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(data),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--时钟同步--");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败- 时钟同步-" + exception.getCode() + exception.getDescription());
                        // A failed write shows the sync-failure toast; nothing retries
                        // automatically.
                        clksyc_result(false);
                    }
                });
    }

    //已写入设备、等待设备确认的人员，按写入顺序
    private final Queue<PersonnelSynchronizationBean.ListBean> uidBeans = new LinkedList<>();

    /**
     * Fetches the room's users whose sync state is "init". Called after an "N" lock reports signal
     * strength; a server error stops the chain, and the lock button stays disabled.
     */
    private void getUidSyc() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", userBean.getUserToken());
        map.put("syncState", "init");
        map.put("room", "" + roomId);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/roommanager/search.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "人员同步===接口失败");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "人员同步==>" + json.toString());
                PersonnelSynchronizationBean bean = FastJsonTools.getBean(json.toString(), PersonnelSynchronizationBean.class);

                if (bean != null) {
                    int code = json.getInt("code");
                    if (code == 0) {
                        device_uidSyc(bean);
                    } else {
                        String msg = json.getString("msg");
                        ToastUtils.showShort(msg);
                    }

                }
            }
        });
    }


    /**
     * Writes one "11" frame for each user with a non-null UID, with a 300 ms pause before each. If
     * no user was written, the lock button is enabled directly. A polling thread is started in
     * every case.
     */
    private void device_uidSyc(PersonnelSynchronizationBean bean) {
        for (PersonnelSynchronizationBean.ListBean uidBean : bean.getList()) {
            if (uidBean.getUid() != null) {
                try {
                    isSendCmd = true;
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String uid = uidBean.getUid();
                uid = uid.toUpperCase();
                // The array has eight bytes more than the UID. The header takes four of those
                // bytes, and the UID with its CRC8 is copied in from index 4.
                byte[] data = new byte[uid.getBytes().length + 8];
                // The packet-number characters depend on the user type: 0 gives "03" and 1 gives
                // "02". Any other type leaves both bytes as zero.
                switch (uidBean.getType()) {
                    case 0:
                        data[0] = (byte) "03".charAt(0);
                        data[1] = (byte) "03".charAt(1);
                        break;

                    case 1:
                        data[0] = (byte) "02".charAt(0);
                        data[1] = (byte) "02".charAt(1);
                        break;
                    case 2:
                        break;
                    case 3:
                        break;

                    default:
                        break;
                }

                data[2] = (byte) "11".charAt(0);
                data[3] = (byte) "11".charAt(1);

                StringBuilder sb = new StringBuilder();
                for (byte b : data) {
                    sb.append(b);
                }

                Log.e("zt", "添加UID指令" + sb.toString());
                // The CRC8 is always computed with length 16, regardless of the UID's actual
                // length, and appended before copying.
                String crc8Code = GlobalTool.CheckCrc8(uid, 16);
                uid = uid + crc8Code;

                System.arraycopy(uid.getBytes(), 0, data, 4, uid.getBytes().length);

                BleManager.getInstance().write(
                        mbleDevice,
                        GlobalBlueDevice.getSERVICE_UUID(typeS),
                        GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                        BleDeviceUtils.hexToBytes(data),
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                uidBeans.add(uidBean);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                uidSyc_result("", false);
                            }
                        });

            }
        }
        // Runs only when no user had a UID to write; otherwise the button is enabled in
        // uidSycSuccess after a device reply.
        if (!isSendCmd) {
            rlDoorlock.setEnabled(true);
            kaiguan = 2;
            rlDoorlock.setBackgroundResource(R.drawable.bg_doorlock_open);
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.showShort("人员同步成功");
                }
            });
        }
        // Replaces LoopThread, so any earlier polling loop ends at its next check and only this
        // thread keeps polling.
        LoopThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (needRead && LoopThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(1000);
                        RecorderSyc(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        LoopThread.start();
    }

    /**
     * Requests unlock records with the frame "01" + "05" + "01"; bytes 0x30 and 0x31 are the ASCII
     * characters '0' and '1'. It sleeps 300 ms first, so it blocks whichever thread calls it
     * (normally a polling thread).
     */
    private void RecorderSyc(int i) {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] data = new byte[6];
        data[0] = (byte) "01".charAt(0);
        data[1] = (byte) "01".charAt(1);
        data[2] = (byte) "05".charAt(0);
        data[3] = (byte) "05".charAt(1);

        data[4] = 0x30;
        data[5] = 0x31;
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(data),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // A successful write sets isSendRecord, which allows an "N" unlock to
                        // restart polling after a record failure.
                        isSendRecord = true;
                        Log.e("蓝牙", "开锁记录发送成功" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙", "开锁记录发送----失败");
                        // A failed record request shows the generic user-sync failure toast.
                        uidSyc_result("", false);
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loops at their next check; they are not interrupted, so one may still
        // send a final request.
        needRead = false;
    }

    /**
     * Posts the toast to the UI thread, because callers include BLE write callbacks and network
     * callbacks.
     */
    private void uidSyc_result(String personId, boolean result) {
        if (result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.showShort(personId + "号同步成功");
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.showShort("人员同步失败");
                }
            });
        }

    }

    // 通知服务器该人员已同步到设备
    private void uidSycSuccess(String userToken, int id) {
        // Marks one user as "success" on the server. Any response, whatever its code, enables the
        // lock button and sets kaiguan to 2 before the result toast.
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", userToken);
        map.put("syncState", "success");
        map.put("id", "" + id);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/roommanager/update.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "UID同步==接口失败");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "UID同步成功==>" + json.toString());
                rlDoorlock.setEnabled(true);
                kaiguan = 2;
                rlDoorlock.setBackgroundResource(R.drawable.bg_doorlock_open);
                SynchronizationSucceededBean bean = FastJsonTools.getBean(json.toString(), SynchronizationSucceededBean.class);
                if (bean != null) {
                    int code = json.getInt("code");
                    if (code == 0) {
                        uidSyc_result("" + id, true);
                    } else {
                        uidSyc_result("" + id, false);
                    }

                }
                // Each call starts a fresh polling thread that takes over from the previous one
                // through the LoopThread check.
                LoopThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (needRead && LoopThread == Thread.currentThread()) {
                            try {
                                Thread.sleep(1000);
                                RecorderSyc(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                LoopThread.start();
            }
        });

    }

    //获取电量
    private void getBattery() {
        // Battery request frame "01" + "02"; the reply arrives as notification command "02".
        byte[] data = new byte[4];
        data[0] = (byte) "01".charAt(0);
        data[1] = (byte) "01".charAt(1);
        data[2] = (byte) "02".charAt(0);
        data[3] = (byte) "02".charAt(1);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(data),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙", "getBattery 成功==>" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙", "getBattery 失败==>");
                    }
                });
    }

    /**
     * 上传电量
     */
    private void uploadBattery(String power) {
        // Sends the battery level as powerNum. For "B" locks a successful response also enables
        // unlocking and starts polling, so "B" locks skip signal and user sync.
        Map<String, Object> map = new HashMap<>();
        map.put("userToken", userBean.getUserToken());
        map.put("id", id);
        map.put("powerNum", power);
        map.put("tenant", "1");
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/device/update.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败 upload_dianliang");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "接口成功 upload_dianliang" + json.toString());
                if (typeS.equals("B")) {
                    kaiguan = 2;
                    rlDoorlock.setEnabled(true);
                    rlDoorlock.setBackgroundResource(R.drawable.bg_doorlock_open);
                    LoopThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (needRead && LoopThread == Thread.currentThread()) {
                                try {
                                    Thread.sleep(1000);
                                    RecorderSyc(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    LoopThread.start();
                }
            }
        });
    }

    //NB信号强度
    private void getNBRssi() {
        // Signal-strength request frame "01" + "10"; it is sent only for "N" locks after the
        // battery reply.
        byte[] data = new byte[4];
        data[0] = (byte) "01".charAt(0);
        data[1] = (byte) "01".charAt(1);
        data[2] = (byte) "10".charAt(0);
        data[3] = (byte) "10".charAt(1);

        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(data),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙", "getNBRssi 成功==>" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙", "getNBRssi 失败==>");
                    }
                });
    }


    /**
     * 上传信号强度
     */
    private void uploadNBSi(String signal) {
        // Updates signalNum on the server, both from the phone-side RSSI and from the lock's "10"
        // reply; only the response is logged.
        Map<String, Object> map = new HashMap<>();
        map.put("userToken", userBean.getUserToken());
        map.put("id", id);
        map.put("signalNum", signal);
        map.put("tenant", "1");
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/device/update.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败 uploadNBSi");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "接口成功 uploadNBSi" + json.toString());
            }
        });
    }

    /**
     * Set when a "05" reply reports failure and cleared after a successful "N" unlock; together
     * with isSendRecord it decides whether polling restarts.
     */
    private boolean isRecordFail = false;
    private boolean isSendRecord = false;

    /**
     * Shows the clock-sync result. Success also leads to getBattery() at the caller.
     */
    void clksyc_result(boolean result) {
        if (result) {
            ToastUtils.showShort("时间同步成功");
        } else {
            ToastUtils.showShort("时间同步失败");
        }
    }

    /**
     * Parses through BigInteger and then keeps the low 32 bits: "ff" gives 255. An empty or
     * non-hex string throws NumberFormatException.
     */
    public static int decodeHEX(String hexString) {
        return new BigInteger(hexString, 16).intValue();
    }

    public static String encodeHEX(int dec) {
        // Lower-case hex with no padding: 255 gives "ff".
        return Integer.toHexString(dec);
    }

    //上传开锁记录
    private void uploadRecorder(String records) {
        Log.e("蓝牙", "_____上传" + records);
        // Each call sends one record, wrapped in a one-element JSON array. tenant is an integer
        // here, while the form requests send the string "1".
        JSONArray recordsArray = new JSONArray();
        recordsArray.put(records);

        JSONObject object = new JSONObject();
        try {
            object.put("userToken", userBean.getUserToken());
            object.put("device", id);
            object.put("records", recordsArray);
            object.put("tenant", 1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Posts a JSON body rather than form fields; the result is only logged, so a failed upload
        // is not retried.
        mRetrofit.JsonToColliery("https://iot.doorlock.example/rest/devicerecord/batch.htm", object, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "上传开锁记录失败");
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                Log.e("zt", "上传开锁记录成功");
            }
        });
    }


    /**
     * 开关门
     */
    private void nlocking(int fh) { //fh=1 开锁成功 fh=2 开锁失败
        // Builds a new result dialog on each call and replaces the dialog field, which the later
        // write callbacks dismiss. fh 1 shows success, 2 shows failure, and any other value leaves
        // the layout unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = View.inflate(this, R.layout.dialog_unlocking, null);
        builder.setView(inflate);
        builder.setCancelable(true);

        TextView text = inflate.findViewById(R.id.text);
        ImageView img = inflate.findViewById(R.id.img);
        TextView tv_title = inflate.findViewById(R.id.tv_title);
        if (fh == 1) {
            text.setText(R.string.success);
            img.setImageResource(R.drawable.success);
            img.setVisibility(View.VISIBLE);
        } else if (fh == 2) {
            text.setText(R.string.fail);
            img.setImageResource(R.drawable.fail);
            img.setVisibility(View.VISIBLE);
        }
        dialog = builder.create();
        //设置背景色透明
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        // Showing a dialog on a finishing activity fails on Android, so the dialog is created but
        // not shown in that case.
        if (!isFinishing()) {
            dialog.show();
        }
    }

}
