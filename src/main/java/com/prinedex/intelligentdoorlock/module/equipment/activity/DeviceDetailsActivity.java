/*
 * Shows one lock's details and offers firmware upgrade, one-time passwords, device management and
 * unbinding. Two server requests fill the labels, and a chain of BLE queries reads the lock's
 * state from the connected device. init asks for the firmware version; each reply arriving through
 * EventBus in getData sends the next query (version, then anti-tamper, then keep-open, then NB
 * state for "N" types), and the management entry is enabled at the end of the chain. A firmware
 * upgrade downloads the newest release on a worker thread and then polls OTAUtil on a second
 * thread, posting to OTAHandler to drive the progress dialog. A separate field-based OTA state
 * machine shares actionType, packet, section and checksum fields and is advanced by BleService
 * broadcasts in mGattUpdateReceiver.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.blankj.utilcode.util.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.application.CollieryApplication;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.DeviceDetailsBean;
import com.prinedex.intelligentdoorlock.bean.EquipmentListBean;
import com.prinedex.intelligentdoorlock.bean.RandomBean;
import com.prinedex.intelligentdoorlock.bean.UpgradeAppBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bluetooth.BleService;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalBlueDevice;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.OTAUtil;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single bound lock; BaseActivity supplies mRetrofit and the layout set by
 * getResourcesId.
 */
public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener {

    private Intent intent;
    private TextView tv_room_name;
    private TextView tv_equipmentid;
    private TextView tv_binding_time;
    private TextView tv_equipmentmac;
    private RelativeLayout rl_unlocking_record;
    private TextView tv_random_code;
    private RelativeLayout rl_autograph;
    private View rl_device_management;
    private AlertDialog dialogRandomCode;
    private AlertDialog dialogRemoveDevice;
    private TextView tv_remove_device;
    private String token;
    private int familyId;
    private UserBean userBean;
    private int equipmentId;// 设备详情接口id
    private int memberType;
    /**
     * Index of this device in the server's device list; starts from the intent extra (or -1) and
     * is overwritten by the list search in getdatas.
     */
    private int equipmentpos;
    private String type;// 设备型号
    private String id;// 设备id
    private String uid;// 设备的uuid
    /**
     * Latest one-time password response; showRandomDialog and copy both read it.
     */
    private RandomBean bean;
    private TextView tv_autograph;
    private String uuid;
    private String roomId;
    private String keytype;
    /**
     * Set in init only when BleDeviceUtils already holds a connected device; every BLE write and
     * the OTAUtil upgrade use it.
     */
    private BleDevice mbleDevice;
    /**
     * Written by the OTA polling thread from the application-wide connection flag on each pass.
     */
    private boolean ble_connect_status;
    /**
     * MAC address from the detail response, reformatted with colons.
     */
    private String dfu_macAddress;
    /**
     * Derived in init from the first character of type; it picks the BLE service and
     * characteristic UUIDs and the "B"/"N" branches in getData and initview.
     */
    private String typeS;// type前一位字母
    private boolean isConnected; // 蓝牙是否连接
    private boolean nbActive; // nb方式连接
    private boolean keep_on; // 常开
    private boolean anti_tamper; // 防拆

    private int nbId = 1;

    /**
     * 当前最新版本OTA
     *
     * @param packageName
     */
    private void initOTA(String packageName) {
        // The packageName argument is the device type passed from the firmware-upgrade click, not
        // an app package.
        Map<String, Object> map = new HashMap<>();
        map.put("type", "release");
        map.put("packageName", packageName);
        map.put("tenant", "1");

        // The success callback reads the newest release for this type and compares its versionCode
        // with the patch number that the lock last reported.
        mRetrofit.postToXinge("https://iot.smartlock.example/rest/apptenant/viewByPackageName.htm", map, new BaseSubscriber() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                Log.e("zt", "OTA==>" + object.toString());
                UpgradeAppBean bean = FastJsonTools.getBean(object.toString(), UpgradeAppBean.class);
                // A null bean or a nonzero code ends the callback silently, with no toast.
                if (bean != null) {
                    if (bean.getCode() == 0) {
                        String file = bean.getFile();
                        int newOtaVersion = bean.getVersionCode();
                        Log.e("zt", "oldcode=" + OTAVersion + ",newcode=" + newOtaVersion);
                        // OTAVersion stays -1 until a "06" version reply arrives, so before that
                        // any versionCode of 0 or more starts a download. If the lock reported
                        // patch 3 and the server returns 3, only the "latest version" toast is
                        // shown.
                        if (OTAVersion < newOtaVersion) {
                            downloadOTAfile(file);
                        } else {
                            ToastUtils.showShort("已经是最新版");
                        }
                    }
                }
            }

            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                ToastUtils.showShort(throwable.message);
            }
        });
    }

    /**
     * Shown by downloadOTAfile and dismissed on download failure, on OTAHandler message 4, or when
     * getData receives an "01" OTA-failure event.
     */
    private AlertDialog upgradeDialog;// 进度条dialog

    // 下载文件
    private void downloadOTAfile(final String file) {
        //进度条
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Builds a non-cancelable progress dialog before the download starts, so the user cannot
        // leave it while the firmware is fetched and written.
        View view1 = View.inflate(this, R.layout.dialog_firmware_update, null);
        builder1.setView(view1);
        builder1.setCancelable(false);
        // Rebinds the bar and tv_percentage fields to this dialog's views so that
        // OTAHandler.setProgress updates the dialog currently on screen.
        bar = view1.findViewById(R.id.bar);
        tv_percentage = view1.findViewById(R.id.tv_percentage);

        bar.setProgress(0);
        bar.setMax(100);
        tv_percentage.setText("0%");
        upgradeDialog = builder1.create();
        // Replaces the window background with an empty drawable so that only the layout's own
        // shape shows.
        upgradeDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        upgradeDialog.show();

        // The download runs on a worker thread because Android rejects network I/O on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileFromServer = getFileFromServer(file);
                // The result is handed back to the UI thread, since the dialog and toast may only
                // be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileFromServer != null) {
                            Log.d("zt", "onSucess===" + "path=" + fileFromServer.getAbsolutePath());
                            OTA_FilePath = fileFromServer.getAbsolutePath();

                            // OTAUtil receives the connected device and the downloaded file's path
                            // and runs the transfer; this activity only polls its state.
                            final OTAUtil otaUtil = new OTAUtil(mbleDevice, fileFromServer.getAbsolutePath());
                            // A second worker thread polls the transfer so that the 100 ms sleeps
                            // never block the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    otaHandler.sendEmptyMessage(0);
                                    otaUtil.OTA_Process_Start();
                                    byte type = 0;
                                    // Loops until getactiontype reports the finish step. A forced
                                    // finish set later in the same pass still runs the rest of
                                    // that pass, then exits at the next check.
                                    while (true) {
                                        if (type == OTAUtil.ACTIONTYPE_CMD_FW_FINISH) {
                                            break;
                                        }
                                        type = otaUtil.getactiontype();
                                        // If the application-wide BLE flag shows a disconnect,
                                        // message 4 closes the dialog and the loop is forced to
                                        // end, without waiting for OTAUtil to report finish.
                                        ble_connect_status = CollieryApplication.getInstance().isConnect_status();
                                        if (!ble_connect_status) {
                                            otaHandler.sendEmptyMessage(4);
                                            type = OTAUtil.ACTIONTYPE_CMD_FW_FINISH;//退出该循环
                                        }
                                        if (type == OTAUtil.ACTIONTYPE_CMD_FW_ERASE) {
                                            otaHandler.sendEmptyMessage(0);// 正在检查中
                                        } else if (type == OTAUtil.ACTIONTYPE_CMD_FW_WRITE_START) {
                                            otaHandler.sendEmptyMessage(1);
                                            // Only the write phase reports progress. The value
                                            // goes straight to setProgress, which ignores the max
                                            // argument and marshals to the UI thread itself.
                                            int process = otaUtil.getsendprocess();
                                            otaHandler.setProgress(100, process);
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.i("SYD_OTA", "OTA完成");
                                    // Messages 2 and 3 have empty cases in handleMessage, so apart
                                    // from the log only the following message 4, which dismisses
                                    // the dialog, changes the screen.
                                    boolean result = otaUtil.getotaresult();
                                    if (result) {
                                        otaHandler.sendEmptyMessage(2);// 升级完成
                                    } else {
                                        otaHandler.sendEmptyMessage(3);// 升级失败
                                    }
                                    otaHandler.sendEmptyMessage(4);// 退出进行的线程handler
                                }
                            }).start();
                        } else {
                            // A null file covers unmounted external storage as well as network or
                            // file errors in getFileFromServer.
                            upgradeDialog.dismiss();
                            ToastUtils.showShort("固件下载失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Created in a field initializer during activity construction, so it binds to the main looper
     * and handleMessage runs on the UI thread.
     */
    class OTAHandler extends Handler {
        /**
         * Called directly from the polling thread rather than through a message, so each view
         * update is posted with runOnUiThread. The percentage label shows the bare number without
         * a "%" sign.
         */
        public void setProgress(int max, final int progress) {
            // The null checks matter because bar and tv_percentage are bound only once
            // downloadOTAfile has built the dialog.
            if (bar != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(progress);
                    }
                });
            }
            if (tv_percentage != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_percentage.setText("" + progress);
                    }
                });
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 0 to 4 come from the polling thread; only 4 acts, and it assumes upgradeDialog
            // has already been created.
            switch (msg.what) {
                case 0:// 正在检查中
                    break;
                case 1:// 升级文件中
                    break;
                case 2:// 升级成功
                    break;
                case 3:// 升级失败
                    break;
                case 4:// 升级完成，关闭升级dialog
                    upgradeDialog.dismiss();
                    break;
            }
        }
    }

    private OTAHandler otaHandler = new OTAHandler();
    // OTA升级
    //22 00
    private String OTA_FilePath;
    /**
     * Holds only the patch part of the version reply, so initOTA compares release versionCodes
     * against a single number.
     */
    private int OTAVersion = -1;//记录OTA版本号
    /**
     * The whole firmware image, loaded by OTA_Process_Start and cleared by OTA_Process_init.
     */
    private byte[] ReadData = null;//ota升级文件内容
    /**
     * Running 16-bit sum of every firmware byte, computed in OTA_Process_Start.
     */
    private int CRC = 0;
    private int SendPacketID = 0;
    private int SendPacketAllNum = 0;
    private int SendSectionID = 0;
    private int LastPacketByte = 0;
    private final byte CMD_FW_ERASE = 22;//擦除
    private BleService bleService = null;
    private String DeviceMac = null;
    /**
     * Chooses what an ACTION_DATA_WRITE broadcast does: false advances the state machine, true
     * asks BleService for a read whose broadcast then advances it.
     */
    private boolean isReceive = false;//false 在做发送 true在做接收
    /**
     * Current step of the field-based OTA state machine; OTA_Process_doing dispatches on it and
     * OTA_Process_init resets it to 0.
     */
    private int actionType = 0;
    /**
     * Set when the finish reply reports a failed command, so that the next disconnect toast says
     * the OTA failed; a new connection clears it.
     */
    private boolean oat_start_result = false;
    /**
     * Selects the protocol variant: 0 or 1 uses the 15-byte path after erase, and 2 uses the
     * 20-byte V30 path with sections.
     */
    private int spinner_otaversions_sel = 0;
    /**
     * Byte sum of the section just prepared, compared with the checksum the device echoes back for
     * that section.
     */
    private int SECTION_CRC = 0;
    /**
     * Byte count of the current section: either a full section or the remainder of the file.
     */
    private int MAX_TRANS_SECTIONALL_SIZE = 0;


    /**
     * Packet payload sizes: 15 bytes for the original path and 20 bytes for the V30 path.
     */
    final int MAX_TRANS_COUNT         = 15;
    final int MAX_TRANS_COUNT_V30     = 20;
    /**
     * A section holds 5 * 1024 = 5120 bytes, which is 256 packets of 20 bytes; this matches
     * MAX_TRANS_SECTIONALL_PACKET_COUNT below.
     */
    final int MAX_TRANS_SECTIONALL_COUNT = 5*1024;//20*256
    /**
     * Status values checked in the finish reply: byte 0 equal to 0x0E means command complete, and
     * byte 3 equal to 0x01 means failure.
     */
    final byte ERR_COMMAND_FAILED = 0x01;
    final byte EVT_COMMAND_COMPLETE = 0x0E;
    final int MAX_TRANS_SECTIONALL_PACKET_COUNT = 256;

    /**
     * Step codes stored in actionType; the same names exist as constants on OTAUtil, which the
     * polling loop uses.
     */
    final byte ACTIONTYPE_CMD_FW_WRITE_START 		= 0x01;
    final byte ACTIONTYPE_CMD_FW_WRITE_END 		    = 0x02;
    final byte ACTIONTYPE_CMD_FW_ERASE 				= 0x03;
    final byte ACTIONTYPE_CMD_FW_WRITE 				= 0x04;
    final byte ACTIONTYPE_CMD_FW_UPGRADE 			= 0x05;
    final byte ACTIONTYPE_CMD24K_FW_ERASE 			= 0x06;
    final byte ACTIONTYPE_CMD24K_FW_WRITE 			= 0x07;
    final byte ACTIONTYPE_CMD24K_FW_UPGRADE		    = 0x08;
    final byte ACTIONTYPE_CMD_FW_FINISH			    = 0x09;
    final byte ACTIONTYPE_CMD_FW24k_FINISH			= 0x0A;
    final byte ACTIONTYPE_CMD4K_FW_ERASE			= 0x0B;
    final byte ACTIONTYPE_CMD4K_FW_WRITE			= 0x0C;
    final byte ACTIONTYPE_CMD4K_FW_UPGRADE			= 0x0D;
    final byte ACTIONTYPE_CMD_FW4k_FINISH		    = 0x0E;
    final byte ACTIONTYPE_CMD24K_FW_WRITE_START	    = 0x0F;
    final byte ACTIONTYPE_CMD24K_FW_UPGRADE_V30	    = 0x10;
    final byte ACTIONTYPE_CMD24K_FW_WRITE_END	    = 0x11;

    /**
     * Receives each data broadcast's buffer and reacts according to the step last recorded in
     * actionType. Erase waits, then starts writing; a write end continues with the next V30
     * section; the finish steps report the result and reset all transfer state.
     */
    void OTA_Process_doing(int count, final byte[] ToDeviceBuf)
    {
        if(actionType == ACTIONTYPE_CMD_FW_ERASE)
        {
            if(spinner_otaversions_sel == 0 || spinner_otaversions_sel == 1) {
                // The Handler is created on the main thread, because the broadcast receiver that
                // calls this runs there. Writing starts 3 s later while the toast asks the user to
                // wait for the erase.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start();
                    }
                }, 3000);
                Toast.makeText(DeviceDetailsActivity.this, "请稍等，擦除空间中！", Toast.LENGTH_LONG).show();
            } else if(spinner_otaversions_sel == 2){
                Toast.makeText(DeviceDetailsActivity.this, "请稍等，擦除空间中！", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start_V30(ToDeviceBuf);
                    }
                }, 3000);
            }
        }
        else if(actionType == ACTIONTYPE_CMD_FW_WRITE || actionType == ACTIONTYPE_CMD_FW_WRITE_START)
        {
        }
        else if(actionType == ACTIONTYPE_CMD_FW_WRITE_END)
        {
            // The device's buffer carries the checksum of the previous section, which the continue
            // step verifies before preparing the next one.
            OTA_Write_Flash_Continue_V30(ToDeviceBuf);
        }
        else if(actionType == ACTIONTYPE_CMD_FW_UPGRADE ) {
            if(spinner_otaversions_sel == 0)
            {
            }
            else if(spinner_otaversions_sel == 1)
            {
            }
            else if(spinner_otaversions_sel == 2)
            {
            }
        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_ERASE)
        {
            if(spinner_otaversions_sel == 0 || spinner_otaversions_sel == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 3000);
                Toast.makeText(DeviceDetailsActivity.this, "请稍等，擦除数据区空间中！", Toast.LENGTH_LONG).show();

            } else if(spinner_otaversions_sel == 2){
                Toast.makeText(DeviceDetailsActivity.this, "请稍等，擦除数据区空间中！", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 5000);

            }

        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_WRITE || actionType == ACTIONTYPE_CMD24K_FW_WRITE_START || actionType == ACTIONTYPE_CMD24K_FW_WRITE_END)
        {

        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_UPGRADE) {
            if(spinner_otaversions_sel == 0)
            {
            }
            else if(spinner_otaversions_sel == 1)
            {
            }
            else if(spinner_otaversions_sel == 2)
            {
            }
        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_UPGRADE_V30)
        {
            if(spinner_otaversions_sel == 0)
            {
            }
            else if(spinner_otaversions_sel == 1)
            {
            }
            else if(spinner_otaversions_sel == 2)
            {
            }
        }
        else if(actionType == ACTIONTYPE_CMD_FW_FINISH)
        {
            // Both bytes are read, so the buffer must hold at least four bytes here.
            boolean CommandType = ((ToDeviceBuf[0]& 0xff) == EVT_COMMAND_COMPLETE)?true:false;  //1 Bytes，0x0E表示command complete
            boolean CommandFailed = ((ToDeviceBuf[3]& 0xff) == ERR_COMMAND_FAILED)?true:false;  //Command 的执行状态，0x01 表示失败
            // The non-short-circuit & on two booleans gives the same result as && because both
            // sides are already evaluated.
            if(CommandType&CommandFailed) {
                ToastUtils.showShort("OTA失败, 请重新OTA");
                // Recorded so that the disconnect below produces the "OTA failed" toast in the
                // receiver.
                oat_start_result = true;
            } else {
                ToastUtils.showShort("OTA完成, 复位设备中");
            }
            // State is reset before disconnecting, so the disconnect broadcast finds a clean
            // state; it calls OTA_Process_init again anyway.
            OTA_Process_init();
            bleService.disconnectDevice();
        }
        else if(actionType == ACTIONTYPE_CMD_FW24k_FINISH)
        {
            // The 24k and 4k finish steps reset state but keep the connection and ask the user to
            // reset the device.
            ToastUtils.showShort("24k OTA完成, 请复位设备");
            OTA_Process_init();
        }
        else if(actionType == ACTIONTYPE_CMD_FW4k_FINISH)
        {
            ToastUtils.showShort("4k OTA完成, 请复位设备");
            OTA_Process_init();
        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_WRITE_START)
        {

        }
        else if(actionType == ACTIONTYPE_CMD24K_FW_WRITE_END)
        {

        }
        long currenttime = System.currentTimeMillis();
    }

    /**
     * Switches to the write step and works out the packet count by rounding up. For example, 100
     * bytes at 15 per packet gives 6 full packets plus 10 leftover bytes, so 7 packets. It then
     * fills the first packet and toasts the progress: after packet 1 of 7 that is 14.29%.
     */
    public void OTA_Write_Flash_Start()
    {
        int sendbitbytes = 0;
        byte[] ToDeviceBuf = new byte[15];
        Log.d("zt", "OTA_Write_Flash_Start");

        actionType = ACTIONTYPE_CMD_FW_WRITE;
        sendbitbytes = 0;
        SendPacketAllNum = ReadData.length / MAX_TRANS_COUNT;
        if ((ReadData.length % MAX_TRANS_COUNT) != 0)
            SendPacketAllNum++;
        // ReadData must hold at least 15 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(ReadData, sendbitbytes, ToDeviceBuf, 0, MAX_TRANS_COUNT);
        Log.d("zt", "SendPacketID:" + SendPacketID);
        Log.d("zt", "SendPacketID:" + SendPacketAllNum);
        SendPacketID++;
        // The format allows at most two decimal places, so 1/7 of 100 shows as "14.29".
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(2);
        String p = fmt.format((float) SendPacketID / (float) (SendPacketAllNum) * 100);
        p += "%";

        ToastUtils.showShort("请勿中断，OTA进行中 ...");

        ToastUtils.showShort(p);
    }

    /**
     * Counts 20-byte packets by rounding up (12000 bytes gives 600 packets), prepares the first
     * section, then toasts progress based on SendPacketID.
     */
    public void OTA_Write_Flash_Start_V30(byte[] ToDeviceBuf)
    {
        Log.d("zt", "OTA_Write_Flash_Start_V30");
        SendPacketAllNum = ReadData.length / MAX_TRANS_COUNT_V30;
        if ((ReadData.length % MAX_TRANS_COUNT_V30) != 0)
            SendPacketAllNum++;
        OTA_Write_Flash_Continue_V30(ToDeviceBuf);
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(2);
        String p = fmt.format((float) SendPacketID / (float) (SendPacketAllNum) * 100);
        p += "%";

        ToastUtils.showShort("请勿中断，OTA进行中 ...");

        ToastUtils.showShort(p);
    }
    /**
     * Prepares the next V30 section. Before that, for every section after the first, it checks the
     * device's echoed checksum for the section just sent, and on a mismatch steps back so the same
     * section is prepared again.
     */
    public void OTA_Write_Flash_Continue_V30(byte[] ToDeviceBuf)
    {
        Log.d("zt", "OTA_Write_Flash_Continue");

        actionType = ACTIONTYPE_CMD_FW_WRITE_START;

        Log.d("zt", "SendSectionID ==>" + SendSectionID);

        if(SendSectionID != 0){
            if(ToDeviceBuf != null ) {
                // 设备返回的分段校验和与本地计算不一致时重发该分段
                int check_crc_device = (((ToDeviceBuf[7] & 0xff)  << 8) | (ToDeviceBuf[6] & 0xff));
                int check_crc_app = (SECTION_CRC & 0xffff) ;
                if((check_crc_device & 0xffff) != (check_crc_app & 0xffff)) {
                    Log.d("zt", "SECTION resend:" + SendSectionID + " check device:" + check_crc_device + " check app:" + SECTION_CRC);
                    // Rewinds both counters to the start of the failed section. For example, a
                    // mismatch when SendSectionID is 3 makes it 2 and sets SendPacketID to 2 * 256
                    // = 512; the increment below then brings the section back to 3.
                    SendSectionID--;
                    SendPacketID = SendSectionID*MAX_TRANS_SECTIONALL_PACKET_COUNT;
                }
            }
        }


        // A full 5120-byte section is used while more than 256 packets remain; otherwise the
        // section is the file length modulo 5120. With 12000 bytes the last section is 12000 %
        // 5120 = 1760 bytes. If the length is an exact multiple of 5120, this size is 0 and
        // SECTION_CRC stays 0.
        if((SendPacketAllNum - SendPacketID) > MAX_TRANS_SECTIONALL_PACKET_COUNT)
            MAX_TRANS_SECTIONALL_SIZE = MAX_TRANS_SECTIONALL_COUNT;
        else
            MAX_TRANS_SECTIONALL_SIZE = ReadData.length%MAX_TRANS_SECTIONALL_COUNT;
        SECTION_CRC = 0;

        Log.d("zt", "SendPacketID ==>" + SendPacketID);
        Log.d("zt", "SendPacketAllNum ==>" + SendPacketAllNum);
        Log.d("zt", "MAX_TRANS_SECTIONALL_PACKET_COUNT ==>" + MAX_TRANS_SECTIONALL_PACKET_COUNT);
        Log.d("zt", "MAX_TRANS_SECTIONALL_SIZE ==>" + MAX_TRANS_SECTIONALL_SIZE);
        Log.d("zt", "MAX_TRANS_SECTIONALL_COUNT ==>" + MAX_TRANS_SECTIONALL_COUNT);
        Log.d("zt", "SendSectionID ==>" + SendSectionID);
        Log.d("zt", "SendSectionID*MAX_TRANS_SECTIONALL_COUNT ==>" + SendSectionID*MAX_TRANS_SECTIONALL_COUNT);
        Log.d("zt", "ReadData.length ==>" + ReadData.length);

        // Sums the section's bytes starting at SendSectionID * 5120. The sum is not masked here;
        // the comparison above masks both sides to 16 bits.
        for (int i = 0; i < MAX_TRANS_SECTIONALL_SIZE; i++) {
            int sectiondata = ReadData[(SendSectionID*MAX_TRANS_SECTIONALL_COUNT) + i] & 0xff;
            SECTION_CRC +=sectiondata;
        }
        Log.d("zt", "SECTION_CRC ==>" + SECTION_CRC);

        SendSectionID++;

        // Clearing this flag makes the next write broadcast go straight to OTA_Process_doing.
        isReceive = false;
    }

    /**
     * Clears every transfer counter, the file path and the image. It runs on the finish steps and
     * on each GATT disconnect, so a new OTA always starts from packet and section 0 with CRC 0.
     * isReceive and oat_start_result are left as they are.
     */
    private void OTA_Process_init()
    {
        SendPacketID = 0;
        SendPacketAllNum = 0;
        OTA_FilePath = null;
        CRC = 0;
        ReadData = null;
        actionType = 0;
        SendSectionID = 0;
        SECTION_CRC = 0;
        MAX_TRANS_SECTIONALL_SIZE = 0;
    }

    /**
     * Reads the whole file in one call, with the buffer sized by available(). If an IOException
     * occurs it returns a fixed two-byte array rather than null, so the callers' length arithmetic
     * and loops still run.
     */
    private byte[] ReadOTAFileBinary(String filePath)
    {
        File file = new File(filePath);
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[]{1, 1};
        }
    }

    /**
     * Requires OTA_FilePath to be set, which downloadOTAfile does. It loads the image, folds every
     * byte into the 16-bit CRC (bytes 0xFF and 0x02 give 257), and then starts the erase step.
     */
    private void OTA_Process_Start()
    {
        Log.d("zt", "OTA_Process_Start");
        ReadData = ReadOTAFileBinary(OTA_FilePath);
        for (int i = 0; i < ReadData.length; i++) {
            int filedata = ReadData[i] & 0xff;
            CRC += filedata;
            // Masking on each step keeps CRC within 0..65535, so a large file wraps around instead
            // of growing.
            CRC &= 0xffff;
        }
        Log.d("zt", "OTA_Process_Start CRC ==>" + CRC);
        OTA_Erase_Flash();
    }

    /**
     * Records the erase step before sending, so the resulting write broadcast reaches the erase
     * branch of OTA_Process_doing. It needs bleService to be set.
     */
    public void OTA_Erase_Flash()
    {
        actionType = ACTIONTYPE_CMD_FW_ERASE;
        byte[] ToDeviceBuf = {CMD_FW_ERASE, 0x00};
        Log.d("zt", "OTA_Erase_Flash Start" + bleService);
        bleService.sendData(ToDeviceBuf, isReceive);
    }

    /**
     * Downloads a firmware file only when external storage reports mounted, even though the file
     * is written under the app's internal files directory. In every other case, and on any
     * IOException, it returns null.
     */
    public File getFileFromServer(String path) {
        File file = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                conn.setConnectTimeout(5000);
                InputStream is = conn.getInputStream();
                // 应用私有目录，其他应用无法写入
                String dirPath = getFilesDir().getPath() + "/DoorLock";
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The name is the last path segment including its leading slash; File(dir,
                // "/name") still resolves to a child of dir.
                file = new File(dir, path.substring(path.lastIndexOf("/")));
                // 已下载过的文件直接使用
                if (file.exists()) {
                    is.close();
                    conn.disconnect();
                    return file;
                }
                FileOutputStream fos = new FileOutputStream(file);
                BufferedInputStream bis = new BufferedInputStream(is);
                // The finally block closes both streams whether the copy completes or throws,
                // before the catch below runs.
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    bis.close();
                    is.close();
                }
                return file;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file so that the name-based reuse check never picks it up;
            // a file reused earlier is returned before this point and is not deleted.
            if (file != null) {
                file.delete();// 下载中断，删除不完整的文件
            }
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen restarts the status chain from anti-tamper, so keep-open and
        // NB state are refreshed too.
        if (BleDeviceUtils.getInstance().getBleDevice() != null) {// 蓝牙有连接
            getAntiTamperState();// 获取当前防撬状态
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in init; unregistering the receiver without the earlier
        // registerReceiver would throw IllegalArgumentException.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Written by the download thread and read in the runOnUiThread block that follows it.
     */
    File fileFromServer = null;

    /**
     * Handles lock replies on the main thread, keyed by the event type code. Each reply triggers
     * the next query in the chain; if the device has gone away by then, the activity finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getData(EventBusModel messageEvent) {
        Log.e("蓝牙", "deviceDetail----" + messageEvent.getMessage());
        switch (messageEvent.getType()) {
            case "03":// 防拆
                // The characters from index 5 onward are parsed as a decimal number, and only 1
                // counts as on. Non-numeric text throws NumberFormatException.
                if (Integer.parseInt(messageEvent.getMessage().substring(5)) == 1) {
                    anti_tamper = true;
                } else {
                    anti_tamper = false;
                }
                if (BleDeviceUtils.getInstance().getBleDevice() != null) {// 蓝牙有连接
                    getKeepOnState();// 获取是否常开门状态
                } else {
                    finish();
                }
                break;
            case "04":// 常开
                keep_on = Integer.parseInt(messageEvent.getMessage().substring(5)) == 1 ? true : false;
                // "B" locks end the chain here and enable management. "N" locks still query NB
                // state, whose "12" reply enables it. Other prefixes leave management disabled.
                if (typeS.equals("B")) {
                    rl_device_management.setEnabled(true);
                }
                if (typeS.equals("N")) {
                    if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                        getNbState();
                    } else {
                        finish();
                    }
                }
                break;
            case "12":// nb方式连接状态
                // Equivalent to substring(5); the NB flag is true only when the parsed value is 1.
                String nbActiveS = messageEvent.getMessage().substring(5, messageEvent.getMessage().length());
                rl_device_management.setEnabled(true);
                if (Integer.parseInt(nbActiveS) == 1) {
                    nbActive = true;
                } else {
                    nbActive = false;
                }
                break;
            case "06":// 固件版本
                // Three version bytes sit as hex pairs at characters 4-5, 6-7 and 8-9. For example
                // "0A", "02" and "0F" display as "10.2.15".
                String majorHex = messageEvent.getMessage().substring(4, 6);
                String minorHex = messageEvent.getMessage().substring(6, 8);
                String patchHex = messageEvent.getMessage().substring(8, 10);
                int major = decodeHEX(majorHex);
                int minor = decodeHEX(minorHex);
                int patch = decodeHEX(patchHex);
                tv_autograph.setText(major + "." + minor + "." + patch);

                OTAVersion = patch;
                if (BleDeviceUtils.getInstance().getBleDevice() != null) {// 蓝牙有连接
                    getAntiTamperState();// 获取防撬状态
                } else {
                    finish();
                }
                break;
            case "01":// OTA升级失败
                ToastUtils.showLong("OTA升级失败");
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                }
                break;
        }
    }

    // 获取防撬状态
    private void getAntiTamperState() {
        // Sends the anti-tamper query; getData handles the matching "03" reply.
        String commandControlA = "01";
        String commandTypeA = "03";
        // The four ASCII characters of the control and type codes are packed by hexToBytes; the
        // hex string is built only for the log.
        byte[] commandA ={(byte) commandControlA.charAt(0), (byte) commandControlA.charAt(1),
                (byte) commandTypeA.charAt(0), (byte) commandTypeA.charAt(1)};
        byte[] bytesA = BleDeviceUtils.hexToBytes(commandA);
        String hexStringA = BleDeviceUtils.hex2str(bytesA, bytesA.length);
        Log.e("蓝牙---", hexStringA);
        // The target service and characteristic depend on typeS, so different model prefixes can
        // use different UUIDs. Write failures are only logged, which leaves the chain stalled and
        // management disabled.
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(commandA),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--getAntiTamperState" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--getAntiTamperState");
                    }
                });
    }

    private void getNbState() {
        // Same command pattern with type "12"; its reply sets nbActive and enables management.
        String commandControlA = "01";
        String commandTypeA = "12";
        byte[] commandA ={(byte) commandControlA.charAt(0), (byte) commandControlA.charAt(1),
                (byte) commandTypeA.charAt(0), (byte) commandTypeA.charAt(1)};
        byte[] bytesA = BleDeviceUtils.hexToBytes(commandA);
        String hexStringA = BleDeviceUtils.hex2str(bytesA, bytesA.length);
        Log.e("蓝牙---", hexStringA);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(commandA),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--getNbState" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--getNbState");
                    }
                });
    }

    /**
     * 获取常开状态
     */
    private void getKeepOnState() {
        Log.e("蓝牙---", "getKeepOnState");
        // Same command pattern with type "04"; its reply sets keep_on and either enables
        // management or moves on to the NB query.
        String commandControlA = "01";
        String commandTypeA = "04";
        byte[] commandA ={(byte) commandControlA.charAt(0), (byte) commandControlA.charAt(1),
                (byte) commandTypeA.charAt(0), (byte) commandTypeA.charAt(1)};
        byte[] bytesA = BleDeviceUtils.hexToBytes(commandA);
        String hexStringA = BleDeviceUtils.hex2str(bytesA, bytesA.length);
        Log.e("蓝牙---", hexStringA);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(commandA),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--getKeepOnState" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--getKeepOnState");
                    }
                });
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Registered before any BLE query is sent, so the first reply is not missed; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);// eventbus
        userBean = UserBean.getUserBean();

        token = userBean.getUserToken();
        familyId = getIntent().getIntExtra("familyId", -1);
        equipmentpos = getIntent().getIntExtra("equipmentpos", -1);
        id = getIntent().getStringExtra("id");
        uid = getIntent().getStringExtra("uid");
        type = getIntent().getStringExtra("type");
        roomId = getIntent().getStringExtra("roomId");
        // type must be a non-empty extra, otherwise substring throws and the screen cannot start.
        typeS = type.substring(0, 1);
        isConnected = getIntent().getBooleanExtra("isConnected", false);

        // Without an existing BLE connection no query is sent, so the status chain never runs and
        // management stays disabled.
        if (BleDeviceUtils.getInstance().getBleDevice() != null) {// 蓝牙有连接
            mbleDevice = BleDeviceUtils.getInstance().getBleDevice();
            try {
                // Blocks the main thread for 500 ms before the version query is sent.
                Thread.sleep(500);
                getVersion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        new Intent(DeviceDetailsActivity.this, BleService.class);
        // Listens for BleService broadcasts that drive the field-based OTA state machine and
        // report connection changes.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Log.e("zt", "下条2==>" + equipmentpos);
        // Views are bound before getdatas, because its callbacks write into them.
        initview();
        getdatas(familyId);
    }

    /**
     * Routes BleService broadcasts by action string. Connect and disconnect show toasts and reset
     * OTA state, write and read events feed OTA_Process_doing according to isReceive, and the RSSI
     * value is fetched and dropped.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.ble.GATT_CONNECTED".equals(action)) {
                ToastUtils.showShort("设备已连接");
                // 连接设备成功
                oat_start_result = false;
            } else if ("com.bluetooth.ble.GATT_DISCONNECTED".equals(action)) {
                // 设备断开
                if (oat_start_result) {
                    ToastUtils.showShort("OTA失败 请重新OTA!  设备已断开");
                    oat_start_result = false;
                } else {
                    ToastUtils.showShort("设备已断开");
                }
                // Any disconnect drops the half-finished transfer, so a later upgrade starts over
                // from the beginning.
                OTA_Process_init();
            } else if ("com.bluetooth.ble.ACTION_RSSI_READ".equals(action)) {
                intent.getStringExtra("value");
            } else if ("com.bluetooth.ble.ACTION_DATA_WRITE".equals(action)) {
                int count = intent.getIntExtra("value", 0);
                byte[] ToDeviceBuf = intent.getByteArrayExtra("data");
                // In send mode the write completion advances the state machine directly; in
                // receive mode it first asks the service to read, and the resulting
                // ACTION_DATA_READ broadcast carries the reply.
                if (!isReceive) {
                    Log.d("zt", "Send PacketID:" + SendPacketID + "  AllNum:" + SendPacketAllNum);
                    OTA_Process_doing(count, ToDeviceBuf);
                } else {
                    Log.d("zt", "Receive PacketID:" + SendPacketID + "  AllNum:" + SendPacketAllNum);
                    bleService.receiveData();
                }
            } else if ("com.bluetooth.ble.ACTION_DATA_READ".equals(action)) {
                Log.d("zt", "ACTION_DATA_READ");

                if (isReceive) {
                    int count = intent.getIntExtra("value", 0);
                    byte[] ToDeviceBuf = intent.getByteArrayExtra("data");
                    OTA_Process_doing(count, ToDeviceBuf);
                }
            }
        }
    };

    /**
     * Two of these actions, services-discovered and data-change, reach onReceive but match no
     * branch there.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.ble.GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.ble.GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.ble.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_CHANGE");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_READ");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_WRITE");
        intentFilter.addAction("com.bluetooth.ble.ACTION_RSSI_READ");
        return intentFilter;
    }

    /**
     * Bound to the current upgrade dialog by downloadOTAfile and read by OTAHandler.setProgress.
     */
    TextView tv_percentage;
    ContentLoadingProgressBar bar;



    /**
     * Sends command type "06"; the reply in getData shows the version, stores the patch as
     * OTAVersion and starts the anti-tamper query.
     */
    private void getVersion() {
        String commandControlA = "01";
        String commandTypeA = "06";
        byte[] commandA = {(byte) commandControlA.charAt(0), (byte) commandControlA.charAt(1)
                , (byte) commandTypeA.charAt(0), (byte) commandTypeA.charAt(1)};
        byte[] bytesA = BleDeviceUtils.hexToBytes(commandA);
        String hexStringA = BleDeviceUtils.hex2str(bytesA, bytesA.length);
        Log.e("蓝牙---", "--发送蓝牙--" + "BLE_Version" + hexStringA);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(commandA),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--" + "BLE_Version" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--" + "BLE_Version" + exception.getCode() + "---" + exception.getDescription());
                    }
                });
    }

    /**
     * 16进制转换为10进制
     *
     * @param hex
     * @return
     */
    public static int decodeHEX(String hex) { // 16进制字符串转换为10进制 int
        // Parses base 16 and truncates to int, so "1F" gives 31. Non-hex text throws
        // NumberFormatException.
        return new BigInteger(hex, 16).intValue();
    }

    /**
     * Sends two independent requests that may finish in any order. The list search fills room,
     * uuid label, MAC and key type; the detail request fills the binding time and the fields later
     * used for passwords and upgrades.
     */
    private void getdatas(int familyId) {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("no", "1");
        map.put("size", "100");
        map.put("userToken", token);
        map.put("company", familyId + "");
        mRetrofit.postToXinge("https://iot.smartlock.example/rest/device/searchByStaff.htm", map,
                new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                        Log.e("zt", "接口失败");
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "设备列表==>" + jsonObject.toString());
                        EquipmentListBean bean = FastJsonTools.getBean(jsonObject.toString(), EquipmentListBean.class);
                        if (bean != null) {
                            // The whole page is scanned and the last entry whose id matches wins.
                            // Only the first 100 devices are searched, because page 1 is requested
                            // with size 100.
                            for (int i = 0; i < bean.getList().size(); i++) {
                                if ((bean.getList().get(i).getId() + "").equals(DeviceDetailsActivity.this.id)) {
                                    equipmentpos = i;
                                }
                            }
                            // If nothing matched and the intent gave -1, the labels stay empty. If
                            // nothing matched but the intent gave an index, that index is used
                            // unchanged.
                            if (equipmentpos < 0) {
                                return;
                            }
                            equipmentId = bean.getList().get(equipmentpos).getId();
                            tv_room_name.setText(bean.getList().get(equipmentpos).getRoomName());
                            tv_equipmentid.setText(bean.getList().get(equipmentpos).getUuid());
                            // Inserts colons at 2, 5, 8, 11 and 14, each offset counting the
                            // colons already added, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                            StringBuffer mac = new StringBuffer(bean.getList().get(equipmentpos).getMac());
                            mac.insert(2, ":");
                            StringBuffer mac1 = new StringBuffer(mac);
                            mac1.insert(5, ":");
                            StringBuffer mac2 = new StringBuffer(mac1);
                            mac2.insert(8, ":");
                            StringBuffer mac3 = new StringBuffer(mac2);
                            mac3.insert(11, ":");
                            StringBuffer mac4 = new StringBuffer(mac3);
                            mac4.insert(14, ":");
                            Log.e("蓝牙", "device-detail----Mac---" + mac4.toString());

                            tv_equipmentmac.setText(mac4.toString());
                            keytype = bean.getList().get(equipmentpos).getType();
                        }
                    }
                });

        Map<String, Object> map_detail = new HashMap<>();
        map_detail.put("tenant", "1");
        map_detail.put("userToken", userBean.getUserToken());
        map_detail.put("id", this.id + "");
        mRetrofit.postToXinge("https://iot.smartlock.example/rest/device/view.htm", map_detail,
                new BaseSubscriber() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "设备详情==>" + jsonObject.toString());
                        DeviceDetailsBean bean = FastJsonTools.getBean(jsonObject.toString(), DeviceDetailsBean.class);
                        if (bean != null) {
                            if (jsonObject.getInt("code") == 0) {
                                // uuid is needed by the random-password request; until this
                                // response arrives that request is sent with a null uuid.
                                uuid = bean.getUuid();
                                StringBuffer mac = new StringBuffer(bean.getMac());
                                mac.insert(2, ":");
                                StringBuffer mac1 = new StringBuffer(mac);
                                mac1.insert(5, ":");
                                StringBuffer mac2 = new StringBuffer(mac1);
                                mac2.insert(8, ":");
                                StringBuffer mac3 = new StringBuffer(mac2);
                                mac3.insert(11, ":");
                                StringBuffer mac4 = new StringBuffer(mac3);
                                mac4.insert(14, ":");
                                dfu_macAddress = String.valueOf(mac4);// dfu升级
                                memberType = bean.getMemberType();
                                tv_binding_time.setText(bean.getBindDate());
                            } else {
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        }
                    }

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                        Log.e("zt", "接口失败");
                    }
                });
    }

    /**
     * Binds views and click handlers; management stays disabled until the BLE status chain enables
     * it.
     */
    private void initview() {
        tv_room_name = findViewById(R.id.tv_room_name);
        tv_equipmentid = findViewById(R.id.tv_equipmentid);
        tv_binding_time = findViewById(R.id.tv_binding_time);
        tv_equipmentmac = findViewById(R.id.tv_equipmentmac);
        rl_unlocking_record = findViewById(R.id.rl_unlocking_record);
        rl_autograph = findViewById(R.id.rl_autograph);
        tv_random_code = findViewById(R.id.tv_random_code);
        tv_random_code.setOnClickListener(this);
        rl_device_management = findViewById(R.id.rl_device_management);
        tv_autograph = findViewById(R.id.tv_autograph);
        tv_remove_device = findViewById(R.id.tv_remove_device);

        rl_unlocking_record.setOnClickListener(this);
        rl_autograph.setOnClickListener(this);
        rl_device_management.setEnabled(false);// 默认设备管理不可以点击
        rl_device_management.setOnClickListener(this);
        tv_remove_device.setOnClickListener(this);
        if (type != null) {
            String chartsAre = type.substring(0, 1);
            // "N" model locks hide the random-password button.
            if (chartsAre.equals("N")) {
                tv_random_code.setVisibility(View.GONE);
            } else {
                tv_random_code.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_unlocking_record://开门记录
                // equipmentId is 0 until the device-list response has matched this device.
                intent = new Intent(new Intent(DeviceDetailsActivity.this, UnlockingRecordActivity.class));
                intent.putExtra("equipmentId", equipmentId);
                startActivity(intent);
                break;
            case R.id.tv_random_code:// 随机密码
                // Requests a one-time password for this lock; with code 0 the response is kept in
                // bean and shown in a dialog.
                Map<String, Object> map = new HashMap<>();
                map.put("uuid", uuid);
                mRetrofit.get("https://iot.smartlock.example/rest/tool/password.htm", map,
                        new BaseSubscriber() {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                                Log.e("zt", "接口失败" + "  random_code");
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) throws JSONException {
                                Log.e("zt", "随机码==>" + jsonObject.optInt("code"));
                                bean = FastJsonTools.getBean(jsonObject.toString(), RandomBean.class);
                                if (bean != null) {
                                    if (jsonObject.getInt("code") == 0) {
                                        showRandomDialog();
                                    } else {
                                        ToastUtils.showShort(jsonObject.getString("msg"));
                                    }

                                }
                            }
                        });
                break;
            case R.id.rl_autograph:// 固件升级
                // The device type is passed as the package name for the release lookup.
                initOTA(type);
                break;
            case R.id.rl_device_management:// 设备管理
                // Passes the states read over BLE, so DeviceManageActivity starts from what the
                // lock last reported.
                Intent intent = new Intent(DeviceDetailsActivity.this, DeviceManageActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("typeS", typeS);
                intent.putExtra("uid", uid);
                intent.putExtra("id", id);
                intent.putExtra("familyId", familyId);
                intent.putExtra("equipmentpos", equipmentpos);
                intent.putExtra("isConnected", isConnected);
                intent.putExtra("nbActive", nbActive);
                intent.putExtra("keep_on", keep_on);
                intent.putExtra("anti_tamper", anti_tamper);
                startActivity(intent);
                break;
            case R.id.tv_remove_device:// 删除设备

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetailsActivity.this);
                View dialogView = View.inflate(DeviceDetailsActivity.this, R.layout.dialog_remove_device, null);
                builder.setView(dialogView);
                builder.setCancelable(true);
                EditText et_phone=dialogView.findViewById(R.id.et_phone);
                View  tv_cancel = dialogView.findViewById(R.id.tv_cancel);
                View  tv_confirm = dialogView.findViewById(R.id.tv_confirm);
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogRemoveDevice.dismiss();
                    }
                });
                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //输入框内容是否为空
                        if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                            ToastUtils.showShort("不能为空");
                            return;
                        } else if(!TextUtils.isEmpty(userBean.getPhone()) && userBean.getPhone().length() >= 4 && !userBean.getPhone().substring(userBean.getPhone().length() - 4,userBean.getPhone().length()).equals(et_phone.getText().toString().trim())){
                            ToastUtils.showShort("号码错误");
                            return;
                        }
                        delete();
                    }
                });
                // Stored in a field so the cancel handler and delete's success callback can
                // dismiss it.
                dialogRemoveDevice = builder.create();
                dialogRemoveDevice.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialogRemoveDevice.show();

                break;
        }
    }

    /**
     * Builds the password dialog from bean. The password must be at least six characters, since
     * each of the first six goes into its own box.
     */
    private void showRandomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetailsActivity.this);
        View view = View.inflate(DeviceDetailsActivity.this, R.layout.dialog_random_code, null);
        builder.setView(view);
        builder.setCancelable(true);
        View tv_cancel = view.findViewById(R.id.tv_cancel);
        View tv_copy = view.findViewById(R.id.tv_copy);
        TextView tv_1 = view.findViewById(R.id.tv_1);
        TextView tv_2 = view.findViewById(R.id.tv_2);
        TextView tv_3 = view.findViewById(R.id.tv_3);
        TextView tv_4 = view.findViewById(R.id.tv_4);
        TextView tv_5 = view.findViewById(R.id.tv_5);
        TextView tv_6 = view.findViewById(R.id.tv_6);

        if (bean != null) {
            tv_1.setText(bean.getPassword().charAt(0) + "");
            tv_2.setText(bean.getPassword().charAt(1) + "");
            tv_3.setText(bean.getPassword().charAt(2) + "");
            tv_4.setText(bean.getPassword().charAt(3) + "");
            tv_5.setText(bean.getPassword().charAt(4) + "");
            tv_6.setText(bean.getPassword().charAt(5) + "");
        }
        TextView tv_time_invalid = view.findViewById(R.id.tv_time_invalid);
        // Shows the expiry text from index 10 onward, dropping its first ten characters; bean is
        // used here without the null check applied above.
        tv_time_invalid.setText(String.format("密码将于%s失效，密码仅可使用一次", bean.getExpireDate().substring(10)));
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogRandomCode.dismiss();
            }
        });
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copy();
            }
        });
        dialogRandomCode = builder.create();
        dialogRandomCode.getWindow().setBackgroundDrawable(new BitmapDrawable());//去掉dialog背景
        dialogRandomCode.show();
    }

    private void copy() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the whole password string, even though only six characters are displayed.
        ClipData clipData = ClipData.newPlainText("Label", bean.getPassword());
        cmb.setPrimaryClip(clipData);
        ToastUtils.showShort("内容已复制");
    }

    /**
     * Unbinds the device using the list-derived equipmentId. On success it dismisses the confirm
     * dialog and toasts, and the activity stays open.
     */
    private void delete() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        map.put("id", equipmentId + "");
        mRetrofit.postToXinge("https://iot.smartlock.example/rest/device/unBind.htm", map,
                new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                        Log.e("zt", "接口失败");
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "删除设备==>" + jsonObject.toString());
                        if (jsonObject.getInt("code") == 0) {
                            dialogRemoveDevice.dismiss();
                            ToastUtils.showShort("删除成功");
                        } else {
                            ToastUtils.showShort(jsonObject.getString("msg"));
                        }
                    }
                });
    }

    @Override
    protected int getResourcesId() {
        // BaseActivity inflates this layout, so initview's lookups depend on its view ids.
        return R.layout.activity_devicedetaails;
    }
}
