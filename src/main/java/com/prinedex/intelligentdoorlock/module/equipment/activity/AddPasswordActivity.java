/*
 * Adds a password to the connected lock over BLE, then names it and registers it with the server.
 * The user picks permanent (spinner position 0) or a daily time window, enters the password twice,
 * and confirm writes an add frame to the lock's write characteristic. The lock's reply arrives
 * later as an EventBus event of type "20". A success status stores the returned key id and opens a
 * naming dialog. That dialog's confirm posts the key to the server, and its cancel writes a delete
 * frame for that id. Registration in init is paired with unregistration in onDestroy.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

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
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加密码界面
 */
public class AddPasswordActivity extends BaseActivity implements View.OnClickListener,
AdapterView.OnItemSelectedListener {


    private Spinner sp_psw_type;
    //开始时间
    private View rl_start;
    //结束时间
    private View rl_end;
    private EditText et_password;
    private EditText et_password_repeat;
    private TextView tv_confirm;
    private String type;
    /**
     * Device id from the intent, sent as the device field when the key is uploaded.
     */
    private String id;
    private String uid;
    /**
     * Hex id of the key the lock reported after a successful add. It is set in getData and used by
     * both uploadKey and deleteCmd.
     */
    private String keyId;
    /**
     * Naming dialog, null until the first successful add reply, which is why getData checks it
     * before dismissing.
     */
    private AlertDialog nameDialog;
    /**
     * Selects which service and write characteristic UUIDs GlobalBlueDevice returns for both the
     * add and the delete frames.
     */
    private String typeS;
    private BleDevice mbleDevice;
    private UserBean userBean;
    //开始时间
    private int hourStart = 8;
    /**
     * Together with hourStart, the window starts at 08:00 by default; the start picker overwrites
     * both values as it moves.
     */
    private int minuteStart = 0;
    //结束时间
    private int hourEnd = 20;
    /**
     * The default end is 20:00. The end picker overwrites hourEnd and minuteEnd as it moves, and
     * sendData reads all four time fields.
     */
    private int minuteEnd = 0;
    //开始
    private AlertDialog dialogStart;
    private TextView tv_start_time;
    //结束
    private AlertDialog dialogEnd;
    private TextView tv_end_time;

    @Override
    protected int getResourcesId() {
        return R.layout.add_password_activity;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        uid = getIntent().getStringExtra("uid");
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        typeS = getIntent().getStringExtra("typeS");
        // Without a connected device no write has a target, so the screen closes. The rest of init
        // still runs, including EventBus registration.
        if (BleDeviceUtils.getInstance().getBleDevice() != null) {
            mbleDevice = BleDeviceUtils.getInstance().getBleDevice();
        } else {
            finish();
        }
        EventBus.getDefault().register(this);
        initViews();
        userBean = UserBean.getUserBean();
        initListenr();
        //状态栏亮色且黑色字体
        AddPasswordActivity.this.setStatusBarLightMode(AddPasswordActivity.this,true);
    }

    /**
     * Handles lock replies on the main thread; only type "20" is acted on. The message is hex
     * text: two chars of status, two of command, two of operation, then the key id. For example,
     * "00200105" gives status "00", cmd "20", operate "01" and id "05".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getData(EventBusModel eventBusModel) {
        Log.e("蓝牙", "addPassword----" + eventBusModel.getMessage());
        String[] strArray = new String[3];
        switch (eventBusModel.getType()) {
            case "20":
                strArray[0] = eventBusModel.getMessage();
                // Messages of six characters or fewer carry no key id; in that case an open naming
                // dialog is dismissed instead.
                if (strArray[0].length() > 6) {
                    //发送返回后正常逻辑
                    String mData = strArray[0];
                    String status = mData.substring(0, 2);
                    String cmd = mData.substring(2, 4);
                    String operate = mData.substring(4, 6);
                    // This local id is the lock's key id and shadows the device id field.
                    String id = mData.substring(6);
                    if (cmd.equals("20")) {
                        // Status "00" means the lock accepted the password. Any other status with
                        // command "20" only shows a toast with the raw reply.
                        if (status.equals("00")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    keyId = id;
                                    // Skips the dialog when the activity is already finishing.
                                    if (!isFinishing()) {
                                        showAddNameDialog();
                                    }
                                }
                            });

                        } else {
                            ToastUtils.showShort("添加密码失败-addPasswordActivity--" + mData);
                        }
                    }
                } else if (nameDialog != null) {
                    nameDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Builds the dialog that names the newly added key. Its outcome decides whether the key is
     * uploaded to the server or deleted from the lock.
     */
    private void showAddNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(AddPasswordActivity.this, R.layout.item_finger_name, null);
        EditText et_add_dialog_name = view.findViewById(R.id.et_input_finger_name);
        et_add_dialog_name.setHint("请输入密码名称");
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText("添加密码名称");
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connected device and a known key id, cancel removes the key from the lock
                // and the write callback dismisses the dialog. With no device the screen closes. A
                // device without a key id does nothing.
                if (BleDeviceUtils.getInstance().getBleDevice() != null) {
                    if (keyId != null) {
                        deleteCmd();
                    }
                } else {
                    finish();
                }
            }
        });
        //确认添加名称
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String et_dialog_name = et_add_dialog_name.getText().toString();
                if (TextUtils.isEmpty(et_dialog_name)) {
                    ToastUtils.showShort("请输入密码名称");
                } else {
                    // The type argument is always "01" here; the permanent or timed choice is sent
                    // separately as passwordType.
                    uploadKey(keyId, et_dialog_name, "01");
                }
            }
        });
        builder.setView(view);
        //点击空白处可取消
        builder.setCancelable(true);
        nameDialog = builder.create();
        // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible
        // and not the window's default background.
        nameDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());

        nameDialog.show();
    }

    /**
     * Writes a delete frame: header "03", command "20", "01", the key id, then a CRC8 over that
     * hex text. For example, keyId "05" gives data "03200105", whose length of 8 is passed to
     * CheckCrc8.
     */
    private void deleteCmd() {
        StringBuilder stringBuilder = new StringBuilder();
        //包头
        stringBuilder.append("03");
        //指令类型代码
        stringBuilder.append("20");
        stringBuilder.append("01");
        //id编号
        stringBuilder.append(keyId);
        String data = stringBuilder.toString();
        char[] theChar = data.toCharArray();
        //crc校验
        String crc8 = GlobalTool.CheckCrc8(data, theChar.length);
        //拼接crC校验位
        String dataCheck = data + crc8;
        // The hex text is passed as its ASCII bytes for hexToBytes to pack. Both write outcomes
        // dismiss the naming dialog.
        BleManager.getInstance().write(
            mbleDevice,
            GlobalBlueDevice.getSERVICE_UUID(typeS),
            GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
            BleDeviceUtils.hexToBytes(dataCheck.getBytes()),
            new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    Log.e("蓝牙", "删除密码onWriteSuccess---addPasswordActivity" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    ToastUtils.showShort("删除密码成功");
                    nameDialog.dismiss();
                }

                @Override
                public void onWriteFailure(final BleException exception) {
                    Log.e("蓝牙", "删除密码失败" + "----addPasswordActivity");
                    ToastUtils.showShort("操作失败" + exception.getCode() + exception.getDescription());
                    nameDialog.dismiss();
                }
            });
    }


    private void initListenr() {
        sp_psw_type.setOnItemSelectedListener(this);
        tv_confirm.setOnClickListener(this);
        rl_start.setOnClickListener(this);
        rl_end.setOnClickListener(this);
    }

    private void initViews() {
        sp_psw_type = findViewById(R.id.sp_psw_type);
        rl_start = findViewById(R.id.rl_start);
        rl_end = findViewById(R.id.rl_end);
        et_password = findViewById(R.id.et_password);
        et_password_repeat = findViewById(R.id.et_password_repeat);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_end_time = findViewById(R.id.tv_end_time);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // The checks run in order: both fields filled, fields equal, then length 6 to 10.
                // Only after all pass is a frame sent, so getPsw only sees lengths in that range.
                String password = et_password.getText().toString();
                String passwordAgain = et_password_repeat.getText().toString();

                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAgain)) {
                    ToastUtils.showShort("请填写密码");
                    return;
                }
                if (!password.equals(passwordAgain)) {
                    ToastUtils.showShort("两次输入的密码不一致");
                    return;
                }
                //密码长度限制
                if (password.length() < 6 || passwordAgain.length() < 6 || password.length() > 10 || passwordAgain.length() > 10) {
                    ToastUtils.showShort("请输入密码长度在6-10之间");
                    return;
                }
                add();
                break;
            case R.id.rl_start:
                initStartDialog();
                break;
            case R.id.rl_end:
                initEndDialog();
                break;
        }
    }

    /**
     * Position 0 is a permanent password with no window. Any other position needs an end time not
     * before the start, compared within a single day.
     */
    private void add() {
        if (sp_psw_type.getSelectedItemPosition() == 0) {
            sendData(0);
        } else {
            //结束时间小于开始时间（时分）
            if (isEndSmall()) {
                ToastUtils.showShort("请调整结束时间，结束时间必须大于开始时间");
            } else {
                sendData(1);
            }
        }
    }

    /**
     * Builds the add frame as hex text: "02", "20", "01", the password padded to ten digits, its
     * length, then six two-character validity fields. A permanent "123456" gives
     * "02"+"20"+"01"+"1234560000"+"06"+"000000000000", 30 characters. Unlike deleteCmd, no CRC is
     * appended.
     */
    private void sendData(int type) {
        StringBuilder stringBuilder = new StringBuilder();
        //包头
        stringBuilder.append("02");
        //指令类型代码
        stringBuilder.append("20");
        stringBuilder.append("01");
        //密码
        String psw = et_password.getText().toString();
        stringBuilder.append(getPsw(psw));
        //密码长度
        Log.e("蓝牙", getPSWLength(psw));
        stringBuilder.append(getPSWLength(psw));
        if (type == 0) {
            stringBuilder.append("00");
            stringBuilder.append("00");
            stringBuilder.append("00");
            stringBuilder.append("00");
            stringBuilder.append("00");
            stringBuilder.append("00");
        } else {
            //限时密码有效期
            stringBuilder.append("01");
            stringBuilder.append("00");
            stringBuilder.append(getTime(hourStart + ""));
            stringBuilder.append(getTime(minuteStart + ""));
            stringBuilder.append(getTime(hourEnd + ""));
            stringBuilder.append(getTime(minuteEnd + ""));
        }

        Log.e("蓝牙---", "拼接后的字符串---addPasswordActivity=" + stringBuilder.toString());
        //发送添加密码的指令
        BleManager.getInstance().write(
            mbleDevice,
            GlobalBlueDevice.getSERVICE_UUID(typeS),
            GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
            BleDeviceUtils.hexToBytes(stringBuilder.toString().getBytes()),
            new BleWriteCallback() {
                // Success here only means the frame was written; whether the lock accepted it
                // comes back later through getData.
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    Log.e("蓝牙---", "--发送蓝牙指令成功-addPasswordActivity-添加密码" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                }

                @Override
                public void onWriteFailure(final BleException exception) {
                    Log.e("蓝牙---", "--发送蓝牙指令失败-addPasswordActivity-添加密码");
                    ToastUtils.showShort("操作失败");
                }
            });
    }

    //上传服务器id 密码 开锁id 设备id tenant passwordType(00表示永久,01表示临时)
    private void uploadKey(String keyId, String name, String type) {
        Map<String, Object> map = new HashMap<>();
        // The key id arrives as hex text and is sent as its decimal value, e.g. "0A" becomes 10;
        // text that is not hex makes parseInt throw.
        map.put("keyId", Integer.parseInt(keyId, 16));
        map.put("Name", name);
        map.put("device", id);
        map.put("type", type);
        map.put("tenant", "1");
        map.put("passwordType", getPswType());
        map.put("userToken", userBean.getUserToken());

        mRetrofit.postToXinge(
            "https://api.doorlock.example/rest/devicekey/create.htm",
            map,
            new BaseSubscriber() {
                @Override
                public void onError(ExceptionHandle.ResponeThrowable throwable) {
                    Log.e("蓝牙", "https://api.doorlock.example/rest/devicekey/create.htm" + "失败");
                    ToastUtils.showShort("请求出错");
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    Log.e("蓝牙", "https://api.doorlock.example/rest/devicekey/create.htm" + "成功----" + result.toString());
                    // The response body is not inspected. Any reply that reaches onSuccess counts
                    // as added, and the dialog and screen both close.
                    ToastUtils.showShort("添加成功");
                    nameDialog.dismiss();
                    finish();
                }
            });
    }

    /**
     * Reads the spinner at upload time: position 0 gives "00", any other position gives "01".
     */
    private String getPswType() {
        if (sp_psw_type.getSelectedItemPosition() == 0) {
            return "00";
        }
        return "01";
    }

    //在时间选择时启动作用，若只选到时没有选到分
    private String getTime(String time) {
        // Left-pads a decimal number to two digits, e.g. "8" becomes "08" while "20" stays "20".
        if (time.length() < 2) {
            return "0" + time;
        } else if (time.equals("0")) {
            return "00";
        } else {
            return time;
        }
    }

    //不足10位后面加0
    private String getPsw(String psw) {
        // For example, "1234567" becomes "1234567000". A length outside 6 to 10 returns null.
        switch (psw.length()) {
            case 6:
                psw += "0000";
                return psw;
            case 7:
                psw += "000";
                return psw;
            case 8:
                psw += "00";
                return psw;
            case 9:
                psw += "0";
                return psw;
            case 10:
                psw += "";
                return psw;
        }
        return null;
    }

    //返回密码两位长度
    private String getPSWLength(String psw) {
        // Returns the length as two hex digits. Below ten, the decimal digit equals its hex form,
        // so 6 gives "06"; a length of ten gives "0a".
        if (psw.length() < 10) {
            psw = "0" + psw.length();
        } else {
            psw = "0" + Integer.toHexString(psw.length());
        }
        return psw;
    }

    //结束
    private void initEndDialog() {
        // The picker starts at the stored end time and writes hourEnd and minuteEnd on every
        // change. Both the cancel and confirm buttons only close the dialog, so a change is kept
        // either way.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_select_time, null);
        builder.setView(view);
        //点击空白处可取消
        builder.setCancelable(true);
        TimePicker timePicker = view.findViewById(R.id.timepicker);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm_d);
        //不可获取焦点
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setIs24HourView(true);
        //设置当前小时
        timePicker.setHour(hourEnd);
        //设置当前分钟
        timePicker.setMinute(minuteEnd);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hourEnd = hourOfDay;
                minuteEnd = minute;
                // The label shows the hour unpadded and the minute as two digits, e.g. 9:05.
                tv_end_time.setText("" + hourOfDay + ":" + getMinute(minute));
            }
        });
        //取消按钮点击事件
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogEnd.dismiss();
            }
        });


        //确认按钮点击事件
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogEnd.dismiss();
            }
        });

        dialogEnd = builder.create();
        dialogEnd.show();
    }

    //结束时间小于开始时间（时分）
    private boolean isEndSmall() {
        // Hour decides first, and minute only matters on equal hours. Equal times return false, so
        // 08:00 to 08:00 passes, while start 20:30 with end 20:15 returns true.
        if ((hourStart > hourEnd)) {
            return true;
        } else return (hourStart == hourEnd) && (minuteStart > minuteEnd);
    }

    //时间转化成两位显示，如需要
    private String getMinute(int minute) {
        // Values 0 to 9 become "00" to "09"; larger values pass through unchanged.
        if (String.valueOf(minute).length() < 2) {
            return String.format("%02d", minute);
        } else return String.valueOf(minute);
    }

    //开始
    private void initStartDialog() {
        // Works like the end dialog but is bound to hourStart, minuteStart and the start label.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_select_time, null);
        builder.setView(view);
        //点击空白处可取消
        builder.setCancelable(true);
        TimePicker timePicker = view.findViewById(R.id.timepicker);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm_d);
        //不可获取焦点
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setIs24HourView(true);
        //设置当前小时
        timePicker.setHour(hourStart);
        //设置当前分钟
        timePicker.setMinute(minuteStart);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                hourStart = hourOfDay;
                minuteStart = minute;
                tv_start_time.setText("" + hourOfDay + ":" + getMinute(minute));
            }
        });


        //取消按钮点击事件
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogStart.dismiss();
            }
        });


        //确认按钮点击事件
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogStart.dismiss();
            }
        });

        dialogStart = builder.create();
        dialogStart.show();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 hides the time rows and sets the top margin above the password fields to 0.
        // Other positions show the rows and set that margin to 60, in the pixel units that
        // LayoutParams uses.
        if (position == 0) {
            rl_start.setVisibility(View.GONE);
            rl_end.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_password.getLayoutParams();
            params.topMargin = 0;
            et_password.setLayoutParams(params);
            ((LinearLayout.LayoutParams) et_password_repeat.getLayoutParams()).topMargin = 0;
            et_password_repeat.setLayoutParams(params);
        } else {
            rl_start.setVisibility(View.VISIBLE);
            rl_end.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_password.getLayoutParams();
            //FIXME this is hardcoded value
            params.topMargin = 60;
            et_password.setLayoutParams(params);
            //FIXME this is hardcoded value
            ((LinearLayout.LayoutParams) et_password_repeat.getLayoutParams()).topMargin = 60;
            et_password_repeat.setLayoutParams(params);
        }
    }

    /**
     * Nothing is needed when the selection clears, because add and getPswType read the spinner
     * position directly.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in init so the destroyed screen stops receiving lock
        // replies.
        EventBus.getDefault().unregister(this);
    }
}
