/*
 * Shows the password keys stored for one door lock and deletes a key on long press in two stages.
 * The list is fetched from the backend on every resume, and only entries of type 1 are kept. A
 * long press writes a delete command to the lock over Bluetooth LE. The lock's reply arrives as an
 * EventBus event in getCmd, and only a success reply leads to the backend delete in uploadDelete,
 * which then drops the row. deleteId, deviceId and deletePos carry the pending deletion across
 * these three steps, while list is the one data list shared with the adapter.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.KeyBean;
import com.prinedex.intelligentdoorlock.bean.PasswordBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalBlueDevice;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.PasswordListAdapter;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordListActivity extends BaseActivity implements View.OnClickListener {
    private UserBean userBean;
    private View tv_add_password;
    private RecyclerView rv;
    private PasswordListAdapter adapter;
    private String uid, id, type, typeS;
    /**
     * The same instance is handed to the adapter, so getData and uploadDelete change it in place
     * and then refresh the adapter with it.
     */
    private List<KeyBean> list = new ArrayList<>();
    /**
     * Stays -1 until the first long press; uploadDelete removes the row at this index.
     */
    private int deletePos = -1;     // 当前被删除条目的位置
    private BleDevice mbleDevice;   // 当前连接的蓝牙设备
    /**
     * Backend id of the key awaiting the lock's reply; getCmd sets it back to null once the
     * backend delete has been started.
     */
    private String deleteId;
    private AlertDialog dialog;
    private String deviceId;

    @Override
    protected int getResourcesId() {
        return R.layout.password_list_activity;
    }

    /**
     * Reads the lock identifiers passed in the Intent, registers for EventBus replies and wires
     * the list and its long-press delete.
     */
    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        uid = getIntent().getStringExtra("uid");
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        typeS = getIntent().getStringExtra("typeS");
        setStatusBarLightMode(this, true);
        EventBus.getDefault().register(this);

        if (BleDeviceUtils.getInstance().getBleDevice() != null) {
            mbleDevice = BleDeviceUtils.getInstance().getBleDevice();
        } else {
            // finish() does not return early, so the views below are still set up before the
            // screen closes.
            finish();
        }

        userBean = UserBean.getUserBean();
        tv_add_password = findViewById(R.id.tv_add_password);
        tv_add_password.setOnClickListener(this);
        rv = findViewById(R.id.rv);
        adapter = new PasswordListAdapter();
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter.setNewData(list);
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // The connection is checked again at press time because it can be lost after the
                // screen opened.
                if (BleDeviceUtils.getInstance().getBleDevice() != null){
                    deletePos = position;
                    // Sends the key id as 4-digit hex together with the row's backend id and
                    // device so the reply handler can finish the deletion.
                    deleteData(getHexKeyId(list.get(position).getKeyId()), String.valueOf(list.get(position).getId()), String.valueOf(list.get(position).getDevice()));
                }else {
                    finish();
                }

                return true;
            }
        });
    }

    // 处理密码KeyId---从int变为String，占4位，不足的补零
    private String getHexKeyId(int key) {
        // Left-pads the hex form to four characters, for example 26 gives "1a" and then "001a",
        // while 4096 gives "1000" unchanged. Any result of four or more characters is returned as
        // it is.
        String s = Integer.toHexString(key);
        if (s.length() == 1) {
            return "000" + s;
        } else if (s.length() == 2) {
            return "00" + s;
        } else if (s.length() == 3) {
            return "0" + s;
        } else {
            return s;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here also refreshes the list after returning from AddPasswordActivity.
        getData();
    }

    // 长按删除---发送蓝牙指令---接收蓝牙回复指令
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCmd(EventBusModel model) {
        Log.e("蓝牙", "passwordList----" + model.getMessage());
        // Only events of type "20" are handled, and everything else is ignored.
        switch (model.getType()) {
            case "20":
                // 获取蓝牙设备发送的当前指令
                String result = model.getMessage().substring(0, 2);
                String cmd = model.getMessage().substring(2, 4);
                String result2 = model.getMessage().substring(4);
                Log.e("蓝牙", "删除密码--蓝牙指令---result=" + result + ",cmd=" + cmd + ",result2=" + result2);

                // 如果发送的是长按删除的指令
                if (cmd.equals("20")) {
                    // 如果蓝牙返回指令成功
                    if (result.equals("00") && result2.equals("00")) {
                        Log.e("蓝牙", "删除密码--蓝牙指令---走进if判断");
                        if (deleteId != null) {
                            // Clearing deleteId afterwards means a repeated success reply cannot
                            // trigger a second backend delete.
                            uploadDelete(deleteId, "01", deviceId);
                            deleteId = null;
                        }

                    } else {
                        // 如果失败
                        ToastUtils.showShort("删除密码失败---" + model.getMessage());
                    }
                }
                break;
        }
    }

    /**
     * 获取密码列表信息
     */
    private void getData() {
        Map<String, Object> map = new HashMap<>();
        // Asks for every key of the device whose id came in through the Intent.
        map.put("tenant", "1");
        map.put("device",id+"");
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/search.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("zt", "BYO_info_list onError");
                ToastUtils.showShort(responeThrowable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "BYO_info_list onSuccess==" + jsonObject.toString());
                PasswordBean bean = FastJsonTools.getBean(jsonObject.toString(), PasswordBean.class);
                // Clearing before refilling keeps repeated resumes from duplicating rows.
                if (list.size() != 0) {
                    list.clear();
                }
                for (KeyBean keyBean : bean.getList()) {
                    // Keys of any other type are dropped from this list.
                    if (keyBean.getType() == 1) {
                        list.add(keyBean);
                    }
                }
                adapter.setNewData(list);
            }
        });
    }

    /**
     * 密码长按之后，先发送蓝牙指令，返回ok之后，再删除后台的网络数据,并且删除本地的数据
     */
    private void deleteData(String keyId, String id, String device) {
        // These fields are kept so getCmd can find the pending deletion once the lock answers.
        this.deleteId = id;
        this.deviceId = device;
        StringBuilder cmd = new StringBuilder();
        // In the chained call the receiver runs before the last argument, so the CRC covers the
        // text already built, "032001" plus keyId. For keyId "001a" that is the 10 characters
        // "032001001a", and the CRC is then appended.
        cmd.append("03")
                .append("20")
                .append("01")
                .append(keyId)
                .append(GlobalTool.CheckCrc8(cmd.toString(), cmd.toString().length()));
        Log.e("蓝牙---", "拼接后的字符串---passwordListActivity=" + cmd.toString());

        // The hex text is handed to BleDeviceUtils.hexToBytes as ASCII bytes, and the service and
        // write characteristic are chosen by typeS.
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes(cmd.toString().getBytes()),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // A successful write only logs, and the deletion goes on only when the
                        // lock's reply reaches getCmd.
                        Log.e("蓝牙---", "--发送蓝牙指令成功-passwordListActivity-删除密码" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败-passwordListActivity-删除密码");
                        ToastUtils.showShort("发送蓝牙指令失败--删除密码");
                    }
                });
    }

    /**
     * 删除后台的密码数据，成功后删除本地列表中的条目
     */
    private void uploadDelete(String id, String catalog, String device) {
        Map<String, Object> map = new HashMap<>();
        map.put("userToken", userBean.getUserToken());
        map.put("tenant", "1");
        map.put("id", id);
        Log.e("蓝牙", "删除密码--调用后端接口---uploadDelete");

        mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/delete.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("蓝牙", "接口调用失败---rest/devicekey/delete.htm--");
                ToastUtils.showShort("删除失败");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("蓝牙", "接口调用成功---rest/devicekey/delete.htm-----\n" + jsonObject.toString());
                // Removes the row at the position recorded at the long press and then refreshes
                // the adapter with the same list.
                list.remove(deletePos);
                adapter.setNewData(list);
                ToastUtils.showShort("删除成功----删除pos=" +deletePos+"数组长度="+ list.size());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in init so this activity stops receiving Bluetooth replies
        // once destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_password:
                // Passes on the same four Intent extras this screen received, so the add screen
                // targets the same lock.
                Intent intent = new Intent(this, AddPasswordActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("id", id);
                intent.putExtra("typeS", typeS);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
        }
    }

    private CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    };

}
