/*
 * Lets the user view and change settings of the currently selected BLE door lock: anti-tamper,
 * keep-open, NB activation and factory reset, with a jump to key management. init reads the lock
 * type and current states from the launching Intent, takes the device from BleDeviceUtils and
 * builds the views. Each switch toggle goes through onCheckedChanged, which builds a six-character
 * ASCII command and writes it with BleManager to the service and characteristic chosen by typeS.
 * Status reports arrive as EventBusModel events on the main thread and update the switches through
 * setSwitch, which detaches the listener so that no command is echoed back; the EventBus
 * registration made in init is undone in onDestroy.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalBlueDevice;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceManageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private View rl_key,rl_anti_tamper, rl_keep_on, rl_nb_active,tv_reset;
    private Switch switch_anti_tamper, switch_keep_on, switch_nb_active;
    private Dialog dialogReset;
    private AlertDialog dialogOpen, dialogClose;

    /**
     * type, typeS, uid and id come from the Intent. typeS selects the BLE service and write
     * characteristic for every command, uid is the payload of the reset command, and all four are
     * forwarded to KeyManageActivity.
     */
    private String type, typeS,uid,id;
    private int familyId, equipmentpos;
    private boolean isConnected;
    private BleDevice mbleDevice;
    /**
     * Last known lock states: seeded from Intent extras, overwritten by getStatus when the lock
     * reports, and applied to the switches in initView.
     */
    private boolean nbActive = false, keep_on = false, anti_tamper = false;
    /**
     * Logged-in user, whose phone number is checked by the reset dialog.
     */
    private UserBean bean;


    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        type = getIntent().getStringExtra("type");
        typeS = getIntent().getStringExtra("typeS");
        uid = getIntent().getStringExtra("uid");
        id = getIntent().getStringExtra("id");
        familyId = getIntent().getIntExtra("familyId", -1);
        equipmentpos = getIntent().getIntExtra("equipmentpos", -1);
        isConnected = getIntent().getBooleanExtra("isConnected", false);
        nbActive = getIntent().getBooleanExtra("nbActive", false);
        keep_on = getIntent().getBooleanExtra("keep_on", false);
        anti_tamper = getIntent().getBooleanExtra("anti_tamper", false);
        // The device comes from the BleDeviceUtils singleton; when none is selected the activity
        // asks to finish, since every command below writes to mbleDevice.
        if (BleDeviceUtils.getInstance().getBleDevice() != null) {
            mbleDevice = BleDeviceUtils.getInstance().getBleDevice();
        } else {
            finish();
        }
        bean = UserBean.getUserBean();
        // Registered before any status can arrive; pairs with unregister in onDestroy.
        EventBus.getDefault().register(this);
        initView();
        // typeS "N" marks an NB lock, which shows the NB activation row instead of key management.
        // Any other non-empty value does the reverse, and a null or empty typeS leaves the
        // layout's default visibility.
        if (!TextUtils.isEmpty(typeS)) {
            if (typeS.equals("N")) {//NB
                rl_key.setVisibility(View.GONE);
                rl_nb_active.setVisibility(View.VISIBLE);
            } else {
                rl_key.setVisibility(View.VISIBLE);
                rl_nb_active.setVisibility(View.GONE);
            }
        }
        initListener();
        setStatusBarLightMode(this, true);

    }
    private void initListener() {
        rl_key.setOnClickListener(this);
    }

    /**
     * Receives lock status reports on the main thread. The value is the message text from index 5
     * onward parsed as an integer: a message "xxxxx1" gives 1, so the switch is checked, and any
     * other number unchecks it. A message shorter than five characters or with a non-numeric tail
     * makes substring or parseInt throw. Types other than "03", "04" and "12" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getStatus(EventBusModel event) {
        Log.e("蓝牙", "---device_Manage---接收状态--" + event.getType() + "---message--" + event.getMessage());
        if (event != null) {
            switch (event.getType()) {
                case "03"://防拆闭合状态
                    // Both the field and the switch are updated, and setSwitch is used so that
                    // showing the reported state does not reach onCheckedChanged and resend a
                    // command.
                    anti_tamper = Integer.parseInt(event.getMessage().substring(5)) == 1;
                    if (Integer.parseInt(event.getMessage().substring(5)) == 1) {
                        //防拆开关开
                        setSwitch(switch_anti_tamper, true);
                    } else {
                        setSwitch(switch_anti_tamper, false);
                    }
                    break;
                case "04"://常开状态
                    keep_on = Integer.parseInt(event.getMessage().substring(5)) == 1;
                    if (Integer.parseInt(event.getMessage().substring(5)) == 1) {
                        //常开开关
                        setSwitch(switch_keep_on, true);
                    } else {
                        setSwitch(switch_keep_on, false);
                    }
                    break;
                case "12"://nb激活状态
                    nbActive = Integer.parseInt(event.getMessage().substring(5)) == 1;
                    if (Integer.parseInt(event.getMessage().substring(5)) == 1) {
                        setSwitch(switch_nb_active, true);
                    } else {
                        setSwitch(switch_nb_active, false);
                    }
                    break;
            }
        }
    }

    private void initView(){
        rl_key = findViewById(R.id.rl_key);
        rl_anti_tamper = findViewById(R.id.rl_anti_tamper);
        rl_keep_on = findViewById(R.id.rl_keep_on);
        rl_nb_active = findViewById(R.id.rl_nb_active);
        tv_reset = findViewById(R.id.tv_reset);

        switch_anti_tamper = findViewById(R.id.switch_anti_tamper);
        switch_keep_on = findViewById(R.id.switch_keep_on);
        switch_nb_active = findViewById(R.id.switch_nb_active);
        // Initial states are applied before the listeners are attached below, so populating the
        // screen sends no BLE command.
        switch_anti_tamper.setChecked(anti_tamper);
        switch_keep_on.setChecked(keep_on);
        // The NB switch keeps its layout default unless the lock is an NB type.
        if (!TextUtils.isEmpty(typeS))
        if (typeS.equals("N")) {//NB
            switch_nb_active.setChecked(nbActive);
        }
        switch_anti_tamper.setOnCheckedChangeListener(this);
        switch_keep_on.setOnCheckedChangeListener(this);
        switch_nb_active.setOnCheckedChangeListener(this);
        // Factory reset asks for the last four digits of the user's phone number before the reset
        // command is sent.
        tv_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog_reset = new AlertDialog.Builder(DeviceManageActivity.this);
                View view = View.inflate(DeviceManageActivity.this, R.layout.dialog_reset, null);
                dialog_reset.setView(view);
                dialog_reset.setCancelable(true);
                //手机号后四位
                View tv_cancel = view.findViewById(R.id.tv_cancel);
                View tv_confirm = view.findViewById(R.id.tv_confirm);
                EditText et_phone_4 = view.findViewById(R.id.et_phone_4);

                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogReset.dismiss();
                    }
                });
                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // substring(7) keeps everything after the seventh character; for an
                        // 11-digit number such as 12345678901 that is 8901. A mismatch shows a
                        // toast and returns before dismiss, so the dialog stays open for another
                        // try.
                        if (et_phone_4.getText().toString().equals(bean.getPhone().substring(7))) {
                            resetSystem();
                        } else {
                            ToastUtils.showShort("手机号后4位输入错误");
                            return;
                        }
                        dialogReset.dismiss();
                    }
                });
                // dialogReset is assigned before show so the cancel and confirm listeners, which
                // run later, can dismiss it.
                dialogReset = dialog_reset.create();
                dialogReset.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialogReset.show();
            }
        });

    }
    /**
     * Builds the reset frame as ASCII: "00", "ff", then the uid text followed by the string from
     * GlobalTool.CheckCrc8(uid, 16). The array holds the uid length plus six bytes, so the CRC
     * text must be at most two bytes long or the second arraycopy throws. A failed write shows a
     * toast; a successful one is only logged.
     */
    private void resetSystem() {
        byte[] bytes = new byte[uid.getBytes().length + 6];
        bytes[0] = (byte)"00".charAt(0);
        bytes[1] = (byte)"00".charAt(1);
        bytes[2] = (byte)"ff".charAt(0);
        bytes[3] = (byte)"ff".charAt(1);
        System.arraycopy(uid.getBytes(), 0, bytes, 4, uid.getBytes().length);
        String crc = GlobalTool.CheckCrc8(uid, 16);
        String data = uid + crc;
        // This copy writes the same uid again at offset 4 and places the CRC text right after it.
        System.arraycopy(data.getBytes(), 0, bytes, 4, data.getBytes().length);

        // The ASCII frame is run through BleDeviceUtils.hexToBytes before writing, as in the other
        // commands.
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(bytes),
                // 这里传入的是16进制
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--");
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--");
                        ToastUtils.showShort("恢复出厂设置失败");
                    }
                });
    }
    /**
     * The boolean passed to antiTamper and keepOn is the inverse of the new switch state, and
     * those methods send "1" when that argument is false. For example, turning anti-tamper on
     * gives isChecked true, then antiTamper(false), then the frame "000301". When no device is
     * selected the activity finishes instead of writing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_anti_tamper:
                if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                    antiTamper(!isChecked);//开关指令
                } else {
                    finish();
                }
                break;
            case R.id.switch_keep_on:
                if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                    keepOn(!isChecked);//开关指令
                } else {
                    finish();
                }
                break;
            case R.id.switch_nb_active:
                Log.e("蓝牙", "nb按钮状态" + isChecked);
                // NB activation is not sent at once. Turning it off shows dialog_nbactivation and
                // turning it on shows dialog_nb_open, and only confirm sends the command.
                if (!isChecked) {
                    AlertDialog.Builder dialog_nb = new AlertDialog.Builder(this);
                    View view = View.inflate(this, R.layout.dialog_nbactivation, null);
                    dialog_nb.setView(view);
                    dialog_nb.setCancelable(true);

                    TextView tv_cancel = view.findViewById(R.id.tv_cancel);
                    TextView tv_confirm = view.findViewById(R.id.tv_confirm);
                    tv_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel puts the switch back to its previous state without firing
                            // onCheckedChanged again.
                            setSwitch(switch_nb_active, !isChecked);
                            dialogClose.dismiss();
                        }
                    });
                    tv_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                                nbActive(!isChecked);//开关指令
                            } else {
                                finish();
                            }

                            dialogClose.dismiss();
                        }
                    });
                    // Kept in a field so the click listeners, created before the dialog exists,
                    // can dismiss it.
                    dialogClose = dialog_nb.create();
                    dialogClose.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    dialogClose.show();
                } else {
                    AlertDialog.Builder dialog_nb = new AlertDialog.Builder(this);
                    View view = View.inflate(this, R.layout.dialog_nb_open, null);
                    dialog_nb.setView(view);
                    dialog_nb.setCancelable(true);
                    TextView tv_cancel = view.findViewById(R.id.tv_cancel);
                    TextView tv_confirm = view.findViewById(R.id.tv_confirm);
                    tv_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSwitch(switch_nb_active, !isChecked);
                            dialogOpen.dismiss();
                        }
                    });
                    tv_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                                nbActive(!isChecked);//开关指令
                            } else {
                                finish();
                            }

                            dialogOpen.dismiss();
                        }
                    });
                    dialogOpen = dialog_nb.create();
                    dialogOpen.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    dialogOpen.show();
                }
                break;
        }
    }

    /**
     * Builds the six ASCII characters "00", "12", "0" and then "1" when the argument is false or
     * "0" when it is true; for example, nbActive(false) gives "001201". The frame is converted
     * with hexToBytes twice, once for the log and once for the write. On write failure the switch
     * is set to the argument's value, which is its state before the toggle because callers pass
     * !isChecked.
     */
    private void nbActive(boolean nbActive) {//nb
        Log.e("蓝牙---", "nbActive" + nbActive);
        byte[] bytes = new byte[6];
        bytes[0] = (byte) "00".charAt(0);
        bytes[1] = (byte) "00".charAt(1);
        bytes[2] = (byte) "12".charAt(0);//nb状态
        bytes[3] = (byte) "12".charAt(1);
        bytes[4] = 0x30;
        if (!nbActive) {
            bytes[5] = 0x31;
        } else {
            bytes[5] = 0x30;
        }
        byte[] bytesHex = BleDeviceUtils.hexToBytes(bytes);
        Log.e("蓝牙---", BleDeviceUtils.hex2str(bytesHex, bytesHex.length));
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(bytes),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--NB激活状态" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--NB激活状态");
                        ToastUtils.showShort("操作失败");
                        setSwitch(switch_nb_active, nbActive);
                    }
                });
    }

    /**
     * Same frame layout as nbActive with command "04"; for example, keepOn(true), sent when the
     * switch is turned off, gives "000400".
     */
    private void keepOn(boolean keep_on) {//常开
        Log.e("蓝牙---", "keepOn" + keep_on);
        byte[] bytes = new byte[6];
        bytes[0] = (byte) "00".charAt(0);
        bytes[1] = (byte) "00".charAt(1);
        bytes[2] = (byte) "04".charAt(0);//KeepOn状态
        bytes[3] = (byte) "04".charAt(1);
        bytes[4] = 0x30;
        if (!keep_on) {
            bytes[5] = 0x31;
        } else {
            bytes[5] = 0x30;
        }
        byte[] bytesHex = BleDeviceUtils.hexToBytes(bytes);
        Log.e("蓝牙---", BleDeviceUtils.hex2str(bytesHex, bytesHex.length));
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(bytes),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--常开状态" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--常开状态");
                        ToastUtils.showShort("操作失败");
                        // keep_on here is the parameter, not the field, so the switch returns to
                        // its state before the failed toggle while the field stays unchanged.
                        setSwitch(switch_keep_on, keep_on);
                    }
                });
    }

    /**
     * Same frame layout with command "03"; on failure the switch reverts to the parameter's value,
     * the state it had before the toggle.
     */
    private void antiTamper(boolean anti_tamper) {//防拆
        Log.e("蓝牙---", "antiTamper" + anti_tamper);
        byte[] bytes = new byte[6];
        bytes[0] = (byte) "00".charAt(0);
        bytes[1] = (byte) "00".charAt(1);
        bytes[2] = (byte) "03".charAt(0);//防拆状态
        bytes[3] = (byte) "03".charAt(1);
        bytes[4] = 0x30;
        if (!anti_tamper) {
            bytes[5] = 0x31;
        } else {
            bytes[5] = 0x30;
        }
        byte[] bytesHex = BleDeviceUtils.hexToBytes(bytes);
        Log.e("蓝牙---", BleDeviceUtils.hex2str(bytesHex, bytesHex.length));
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(bytes),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--防撬状态" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--防撬状态");
                        ToastUtils.showShort("操作失败");
                        setSwitch(switch_anti_tamper, anti_tamper);
                    }
                });

    }

    //设置开关状态，不触发开关指令
    private void setSwitch(Switch s, boolean checked) {
        // Detaching the listener first keeps setChecked from calling onCheckedChanged, which would
        // send another BLE command.
        s.setOnCheckedChangeListener(null);
        s.setChecked(checked);
        s.setOnCheckedChangeListener(this);
    }

    @Override
    protected int getResourcesId() {
        return R.layout.device_manage_activity;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with register in init so the destroyed activity stops receiving status events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Only rl_key gets this listener, in initListener. It forwards the lock identifiers to
        // KeyManageActivity and closes this screen.
        switch (v.getId()){
            case R.id.rl_key://跳转到钥匙管理界面
                Intent intent_jump = new Intent(this, KeyManageActivity.class);
                intent_jump.putExtra("uid", uid);
                intent_jump.putExtra("id", id);
                intent_jump.putExtra("type", type);
                intent_jump.putExtra("typeS", typeS);
                startActivity(intent_jump);
                finish();
                break;
            default:
                break;
        }
    }
}
