/*
 * Lets the user manage a lock's fingerprints and cards, or open its password list, by coordinating
 * Bluetooth writes to the lock with calls to a remote key service. Tapping the card or fingerprint
 * row fetches the device's keys, keeps one type, and shows them in a bottom dialog whose adapter
 * the later upload and delete callbacks refresh. Adding a key sends an enrol command and opens a
 * waiting dialog; the lock's reply arrives through EventBus in getData, which checks which dialogs
 * are showing to decide whether it ends a card enrolment, a fingerprint enrolment or a fingerprint
 * deletion. The key lists, the delete positions, deleteFingerId and the dialog fields are state
 * shared between these callbacks, and EventBus registration in init must be matched by the
 * unregister in onDestroy.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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
import com.prinedex.intelligentdoorlock.bean.ByoInfoBean;
import com.prinedex.intelligentdoorlock.bean.KeyBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalBlueDevice;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.FingerAdapter;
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

public class KeyManageActivity extends BaseActivity implements View.OnClickListener {
    private String uid;
    /**
     * Filled from the same "id" extra as the id field; it is sent as the "device" parameter in
     * every server request.
     */
    private String deveiceId;
    private String type;
    private String typeS;
    private boolean isConnected;
    private View rl_password;
    private View rl_card;
    private View rl_finger;
    private String id;
    private TextView tv_near;
    private TextView tv_reading;

    /**
     * Hex key id cut from the lock's reply after its sixth character; uploadKey later parses it
     * base 16 and deleteCard pads it to four characters.
     */
    private String cardId;
    /**
     * Same role as cardId, but for a fingerprint; it is set only when the reply's progress field
     * reads "0A".
     */
    private String fingerId;
    private AlertDialog addFingerDialog1;
    private AlertDialog addCardDialog1;
    private AlertDialog addCardDialog2;
    private AlertDialog addFingerDialog2;
    /**
     * Server entries of type 2 as cards, the list handed to cardAdapter; uploadKey appends to it
     * and uploadDelete removes from it by cardDeletePos.
     */
    private List<KeyBean> icList=new ArrayList<>();
    /**
     * Server entries of type 0 as fingerprints, handed to fingerAdapter and edited the same way as
     * icList.
     */
    private List<KeyBean> fingerList=new ArrayList<>();
    /**
     * Set to true in addCardCmd before the write outcome is known and never set back to false
     * here; the enrol dialog's cancel button sends cancelCmd only while it is true.
     */
    private boolean isSendCardCMD=false;
    private boolean isSendFingerCMD=false;
    private AlertDialog fingerDialog;
    private FingerAdapter fingerAdapter;
    private AlertDialog cardDialog;
    private FingerAdapter cardAdapter;
    private int familyId;
    /**
     * Snapshot of the connected device taken in init; every write in this class targets it, while
     * the long-press and cancel handlers re-check BleDeviceUtils instead.
     */
    private BleDevice mbleDevice;
    private int equipmentpos;
    /**
     * Server record id of the fingerprint waiting for deletion; when it is non-empty, a success
     * reply from the lock that arrives with no enrol dialog showing is taken as the delete
     * confirmation. A failed write or either upload outcome resets it to "".
     */
    private String deleteFingerId;
    /**
     * Index into fingerList captured at long-press; -1 means no deletion has been requested, so
     * uploadDelete skips the list update.
     */
    private int fingerDeletePos = -1;
    private int cardDeletePos =-1;
    private UserBean userBean;

    @Override
    protected int getResourcesId() {
        return R.layout.key_manage_activity;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        uid = getIntent().getStringExtra("uid");
        deveiceId = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        typeS = getIntent().getStringExtra("typeS");
        id = getIntent().getStringExtra("id");
        familyId = getIntent().getIntExtra("familyId", -1);
        equipmentpos = getIntent().getIntExtra("equipmentpos", -1);
        isConnected = getIntent().getBooleanExtra("isConnected", false);
        // Registered before the device check, so onDestroy's unregister stays balanced even when
        // the activity finishes right away.
        EventBus.getDefault().register(this);
        if (BleDeviceUtils.getInstance().getBleDevice() != null) {
            mbleDevice = BleDeviceUtils.getInstance().getBleDevice();
        } else {
            // finish() does not return early, so the views are still wired and the activity closes
            // afterwards; mbleDevice stays null in that case.
            finish();
        }
        userBean = UserBean.getUserBean();

        rl_password = findViewById(R.id.rl_password);
        rl_card = findViewById(R.id.rl_card);
        rl_finger = findViewById(R.id.rl_finger);
        rl_password.setOnClickListener(this);
        rl_card.setOnClickListener(this);
        rl_finger.setOnClickListener(this);
        setStatusBarLightMode(this,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches the device's keys and appends type 0 entries to fingerList and type 2 entries to
     * icList. Unlike the row click handlers, it does not clear the lists first.
     */
    private void getPswList() {
        Map<String,Object> params=new HashMap<>();
        params.put("tenant","1");
        params.put("device",deveiceId);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/search.htm", params, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.d("zt", "接口调用失败");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.d("zt", "接口调用成功====" + jsonObject.toString());
                ByoInfoBean byoInfoBean = FastJsonTools.getBean(jsonObject.toString(), ByoInfoBean.class);
                List<KeyBean> byoInfoDeviceList = byoInfoBean.getList();
                for (KeyBean item : byoInfoDeviceList) {
                    if (item.getType()==0){
                        fingerList.add(item);
                    }
                    if (item.getType()==2){
                        icList.add(item);
                    }

                }

            }
        });
    }

    //eventbus之单参数
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getData(EventBusModel eventBusModel) {
        Log.e("蓝牙","KeyManage----"+eventBusModel.getMessage());
        // Only type "20" events are handled; any other type falls through with no effect.
        switch (eventBusModel.getType()) {
            case "20":

                // The message needs at least six characters or substring throws. For example,
                // "00200A001a" gives result "00", cmd "20", progress "0A", and "001a" as the id
                // that starts at character 6.
                String result = eventBusModel.getMessage().substring(0, 2);
                String cmd = eventBusModel.getMessage().substring(2, 4);
                String progress = eventBusModel.getMessage().substring(4, 6);
                // Any result other than "00" only shows the failure toast, whichever flow is
                // running, and leaves the open dialogs and pending state as they are.
                if (result.equals("00")) {
                    //添加卡片本地cmd
                    if (addCardDialog1!=null&&addCardDialog1.isShowing()){
                        addCardDialog1.dismiss();
                        cardId=eventBusModel.getMessage().substring(6);
                        addCardStep2();
                    }else if (addFingerDialog1!=null&&addFingerDialog1.isShowing()){
                        Log.e("蓝牙","-- keyManageActivity-----result="+result+",cmd="+cmd+",progress="+progress+",if判断="+progress.toUpperCase().equals("0A"));
                        // Fingerprint enrolment moves on only on progress "0A"; other successful
                        // progress replies are ignored, and the waiting dialog stays open.
                        // Upper-casing lets "0a" match too.
                        if (progress.toUpperCase().equals("0A")){
                            Log.e("蓝牙","-- keyManageActivity-----进入if判断");
                            fingerId=eventBusModel.getMessage().substring(6);
                            addFingerDialog1.dismiss();
                            addFingerStep2();
                        }
                    }else if (!TextUtils.isEmpty(deleteFingerId)){
                        //上传删除指纹
                        uploadDelete(deleteFingerId,"00");
                    }

                } else {
                    ToastUtils.showShort("操作失败");
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_password:
                //密码
                Intent intent = new Intent(this, PasswordListActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("id", deveiceId);
                intent.putExtra("type", type);
                intent.putExtra("typeS", typeS);
                startActivity(intent);
                break;
            case R.id.rl_card:
                // The card list is fetched again on every tap, so the dialog shows the server's
                // current data; if the request fails, only a log line is written and no dialog
                // appears.
                Map<String,Object> params=new HashMap<>();
                params.put("tenant","1");
                params.put("device",deveiceId+"");
                mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/search.htm", params, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable throwable) {
                        Log.e("zt", "BYO_info_list onError");
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "BYO_info_list onSuccess==" + jsonObject.toString());
                        ByoInfoBean byoInfoBean = FastJsonTools.getBean(jsonObject.toString(), ByoInfoBean.class);
                        List<KeyBean> byoInfoDeviceList = byoInfoBean.getList();
                        // Clearing before refilling stops entries left over from an earlier tap or
                        // from getPswList from being duplicated.
                        if (!icList.isEmpty()){
                            icList.clear();
                        }
                        for (KeyBean item : byoInfoDeviceList) {
                           if (item.getType()==2){
                               icList.add(item);
                           }
                        }
                        showCardDialog();
                    }
                });
                break;
            case R.id.rl_finger:
                // Same flow as the card row, keeping type 0 entries and opening the fingerprint
                // dialog only on success.
                Map<String,Object> params1=new HashMap<>();
                params1.put("tenant","1");
                params1.put("device",deveiceId+"");
                mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/search.htm", params1, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable throwable) {
                        Log.e("zt", "BYO_info_list onError");
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) throws JSONException {
                        Log.e("zt", "BYO_info_list onSuccess==" + jsonObject.toString());
                        ByoInfoBean byoInfoBean = FastJsonTools.getBean(jsonObject.toString(), ByoInfoBean.class);
                        List<KeyBean> byoInfoDeviceList = byoInfoBean.getList();
                        if (!fingerList.isEmpty()){
                            fingerList.clear();
                        }
                        for (KeyBean item : byoInfoDeviceList) {
                            if (item.getType()==0){
                                fingerList.add(item);
                            }
                        }
                        showFingerDialog();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new bottom dialog and a new adapter on each call, so later upload and delete
     * callbacks refresh only the most recently shown adapter.
     */
    private void showFingerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_list, null);
        builder.setView(view);
        builder.setCancelable(true);

        TextView tvAddFinger = view.findViewById(R.id.tv_add_finger);
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        fingerAdapter = new FingerAdapter();
        recyclerView.setAdapter(fingerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        fingerAdapter.setNewData(fingerList);


        fingerAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Log.e("蓝牙","指纹删除");
                // The global device is checked again because the connection may have dropped since
                // init; if it is gone, the whole activity closes.
                if (BleDeviceUtils.getInstance().getBleDevice()!=null){
                    fingerDeletePos=position;
                    // The stored integer key id becomes a four-character hex id: 26 turns into
                    // "1a" and then into "001a" for the delete command.
                    deleteFinger(getId(Integer.toHexString(fingerList.get(position).getKeyId())));
                    // The server id is recorded here, and getData uses it when the lock's success
                    // reply comes back; uploadDelete then removes fingerDeletePos from the list.
                    deleteFingerId=fingerList.get(position).getId()+"";
                }else {
                    finish();
                }
                return true;
            }
        });
        tvAddFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               addFingerStep1();

            }
        });
       fingerDialog = builder.create();

        Window window = fingerDialog.getWindow();
        // Removing the decor padding and setting MATCH_PARENT width with BOTTOM gravity makes the
        // dialog span the screen like a bottom sheet.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(attributes);
        fingerDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        fingerDialog.getWindow().setGravity(Gravity.BOTTOM);
        fingerDialog.getWindow().setAttributes(attributes);
        fingerDialog.show();
    }

    /**
     * The command is a fixed prefix, the four-character id, then the checksum string that
     * GlobalTool.CheckCrc8 computes over those characters; hexToBytes turns the hex text into the
     * bytes written to the lock.
     */
    private void deleteFinger(String id) {
        String s = "032000" + id;
        String finalcmd = s + GlobalTool.CheckCrc8(s, s.length());
        Log.e("蓝牙", "删除指纹指令" + finalcmd);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes((finalcmd).getBytes()),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("蓝牙", "删除指纹onWriteSuccess" + BleDeviceUtils.hex2str(justWrite, justWrite.length));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("蓝牙", "删除指纹失败");
                        ToastUtils.showShort("删除指纹失败");
                        // Clearing the pending id keeps a later unrelated success reply from being
                        // taken as this deletion.
                        deleteFingerId = "";

                    }
                });
    }

    /**
     * Shows a non-cancelable waiting dialog and sends the enrol command first, if a device is
     * present; the lock's reply in getData dismisses it and opens the naming step.
     */
    private void addFingerStep1() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_middle, null);

        TextView tv_cancel = view.findViewById(R.id.tv_cancel);


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancel message goes to the lock only if an enrol command has been sent, with
                // "00" as the same key-type field used by addFingerCmd.
                if (isSendFingerCMD){
                    cancelCmd("00");
                }
                addFingerDialog1.dismiss();
            }
        });

        if (mbleDevice != null) {
            addFingerCmd();
        }
        builder.setView(view);
        builder.setCancelable(false);
        addFingerDialog1 = builder.create();
        addFingerDialog1.getWindow().setBackgroundDrawable(new BitmapDrawable());
        addFingerDialog1.show();
    }

    /**
     * The frame is "02", "20", key type "00" and "01", followed by the checksum; cancelCmd builds
     * the same frame with "00" in the last field.
     */
    private void addFingerCmd() {
        StringBuilder stringBuffer = new StringBuilder("02");
        stringBuffer.append("20");
        stringBuffer.append("00");
        stringBuffer.append("01");
        stringBuffer.append(GlobalTool.CheckCrc8(stringBuffer.toString(), stringBuffer.toString().length()));
        Log.d("蓝牙", "addFingerCmd发送数据" + stringBuffer.toString());
        Log.d("蓝牙", "addFingerCmd发送数据" + BleDeviceUtils.hexToBytes((stringBuffer.toString()).getBytes()));
        // Set before the write, so it stays true even if onWriteFailure is called.
        isSendFingerCMD=true;
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes((stringBuffer.toString()).getBytes()),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--addFingerCmd" + BleDeviceUtils.hex2str(justWrite, justWrite.length));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--addFingerCmd");
                    }
                });
    }
    /**
     * Asks for a name for the print the lock just enrolled; this dialog cannot be dismissed by
     * tapping outside it, so the user must confirm or cancel.
     */
    private void addFingerStep2() {
        Log.e("蓝牙","进入输入指纹名称dialog方法");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_finger_name, null);


        EditText et_input_finger_name = view.findViewById(R.id.et_input_finger_name);


        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleDeviceUtils.getInstance().getBleDevice()!=null){
                    // Cancelling removes the new print from the lock. With deleteFingerId empty,
                    // the lock's reply matches no branch in getData, so nothing is sent to the
                    // server, which never had this key.
                    deleteFinger(getId(fingerId));
                }else {
                    finish();
                }

                hideKeyboard(KeyManageActivity.this,et_input_finger_name);
                addFingerDialog2.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open with a prompt; otherwise the key is saved
                // with type "00", the fingerprint type.
                if (!TextUtils.isEmpty(et_input_finger_name.getText().toString())){
                    uploadKey(fingerId,et_input_finger_name.getText().toString(),"00");
                    addFingerDialog2.dismiss();
                }else {
                    ToastUtils.showShort("请输入指纹名称");
                }

            }
        });

        builder.setView(view);
        builder.setCancelable(false);
        addFingerDialog2 = builder.create();
        addFingerDialog2.getWindow().setBackgroundDrawable(new BitmapDrawable());
        addFingerDialog2.show();

    }

    /**
     * Saves a new key on the server, then adds the returned record to the matching list and
     * refreshes its adapter. keyId must be valid hex or parseInt throws: "001a" is sent as 26.
     */
    private void uploadKey(String keyId,String name ,String type) {
        Map<String,Object> params=new HashMap<>();
        params.put("keyId", Integer.parseInt(keyId,16));
        params.put("Name",name);
        params.put("device",deveiceId);
        params.put("type",type);
        params.put("tenant","1");
        params.put("userToken",userBean.getUserToken());
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/create.htm", params, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                // A failed save only logs, so the key stays on the lock with no server entry and
                // no list row.
                Log.e("蓝牙","https://iot.doorlock.example/rest/devicekey/create.htm失败");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("蓝牙","https://iot.doorlock.example/rest/devicekey/create.htm成功----"+jsonObject.toString());
                KeyBean byo=  FastJsonTools.getBean(jsonObject.toString(),KeyBean.class);
                // cardAdapter is non-null here because a card can only be added from the dialog
                // that showCardDialog builds.
                if (type.equals("02")){
                    icList.add(byo);
                    cardAdapter.setNewData(icList);
                }
                if (type.equals("00")){
                    fingerList.add(byo);
                    fingerAdapter.setNewData(fingerList);
                }
            }
        });

    }

    /**
     * Uses the fingerprint list layout with new title and button text, and card data shown through
     * a FingerAdapter.
     */
    private void showCardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_list, null);
        builder.setView(view);
        builder.setCancelable(true);

        TextView tv_add_finger = view.findViewById(R.id.tv_add_finger);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText("磁卡管理");
        tv_add_finger.setText("添加磁卡");
        RecyclerView rv = view.findViewById(R.id.rv);
        cardAdapter = new FingerAdapter();
        rv.setAdapter(cardAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        cardAdapter.setNewData(icList);
        cardAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Log.d("蓝牙","磁卡删除");
                // Unlike fingerprints, the server id goes straight to deleteCard, which deletes on
                // the server once the Bluetooth write succeeds.
                if (BleDeviceUtils.getInstance().getBleDevice()!=null){
                    cardDeletePos=position;
                    deleteCard(getId(Integer.toHexString(icList.get(position).getKeyId())),icList.get(position).getId()+"");
                }else {
                    finish();
                }

                return true;
            }
        });

        tv_add_finger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCardStep1();
            }
        } );
        cardDialog = builder.create();

        Window window = cardDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(attributes);
        cardDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        cardDialog.getWindow().setGravity(Gravity.BOTTOM);
        cardDialog.getWindow().setAttributes(attributes);
        cardDialog.show();
    }

    /**
     * Left-pads a hex id with zeros to four characters: "a" becomes "000a" and "abc" becomes
     * "0abc". Strings of length zero or of four or more characters come back unchanged.
     */
    private String getId(String id) {
        String finalId=id;
        if (id.length()==1){
            finalId="000"+id;
        }else if (id.length()==2){
            finalId="00"+id;
        }else if (id.length()==3){
            finalId="0"+id;
        }
        return finalId;
    }

    /**
     * An empty dbId means the card is only being removed from the lock, as after a cancelled
     * naming step; a non-empty one also deletes the server record once the write succeeds.
     */
    private void deleteCard(String id,String dbId) {
        String s = "032002" + id;
        String finalcmd = s + GlobalTool.CheckCrc8(s, s.length());
        Log.d("蓝牙","deleteCard----"+finalcmd);
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes((finalcmd).getBytes()),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("蓝牙","删除磁卡onWriteSuccess"+BleDeviceUtils.hex2str(justWrite,justWrite.length));
                        if (!TextUtils.isEmpty(dbId)){
                            uploadDelete(dbId,"02");
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("蓝牙", "删除磁卡失败");
                        ToastUtils.showShort("删除磁卡失败");

                    }
                });
    }

    /**
     * Deletes a key record on the server; type "02" updates the card list and any other type is
     * treated as a fingerprint. Both outcomes clear deleteFingerId, so a new fingerprint deletion
     * can be detected.
     */
    private void uploadDelete(String id,String type) {
        Map<String,Object> params=new HashMap<>();
        params.put("userToken",userBean.getUserToken());
        params.put("tenant","1");
        params.put("id",id);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/devicekey/delete.htm", params, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt","接口调用失败");
                ToastUtils.showShort("接口调用失败");
                deleteFingerId="";

            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                deleteFingerId="";
                Log.e("zt","接口调用成功"+jsonObject.toString());

                if (type.equals("02")){
                    ToastUtils.showShort("删除卡片成功");
                    //根据返回删除卡片
                    if (cardDeletePos!=-1){
                        icList.remove(cardDeletePos);
                    cardAdapter.setNewData(icList);
                    cardAdapter.notifyDataSetChanged();
                    }
                }else {
                    ToastUtils.showShort("删除指纹成功");
                    if (fingerDeletePos!=-1){
                    fingerList.remove(fingerDeletePos);
                    fingerAdapter.setNewData(fingerList);
                    fingerAdapter.notifyDataSetChanged();}
                }

            }
        });

    }

    /**
     * Opens the card waiting dialog, starts the shared three-second timer that switches its prompt
     * text, and sends the enrol command if a device is present.
     */
    private void addCardStep1() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_card, null);
        // These fields are reassigned on every open, so the timer's onFinish always changes the
        // newest dialog's views.
        tv_near = view.findViewById(R.id.tv_near);
        tv_reading = view.findViewById(R.id.tv_reading);

        //倒计时启动
        countDownTimer.start();
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a cancel with card type "02" only if a card enrol command has been sent.
                if (isSendCardCMD){
                    cancelCmd("02");
                }
                addCardDialog1.dismiss();
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        if (mbleDevice != null) {
            addCardCmd();
        }
        addCardDialog1 = builder.create();
        addCardDialog1.getWindow().setBackgroundDrawable(new BitmapDrawable());
        addCardDialog1.show();
    }

    /**
     * 发送取消录入指令
     */
    private void cancelCmd(String keyType) {
        // Same frame as the enrol commands, but with "00" in the last field; callers pass "00" for
        // fingerprints and "02" for cards as the key type.
        StringBuilder stringBuffer = new StringBuilder("02");
        stringBuffer.append("20");
        stringBuffer.append(keyType);
        stringBuffer.append("00");
        stringBuffer.append(GlobalTool.CheckCrc8(stringBuffer.toString(), stringBuffer.toString().length()));
        Log.d("蓝牙", "cancelCmd发送数据" + stringBuffer.toString());
       
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes((stringBuffer.toString()).getBytes()),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功-- cancelCmd--onWriteSuccess" + BleDeviceUtils.hex2str(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--cancelCmd--onWriteFailure");
                    }
                });
    }

    /**
     * Card enrol frame: "02", "20", key type "02" and "01", followed by the checksum.
     */
    private void addCardCmd() {
        StringBuilder stringBuffer = new StringBuilder("02");
        stringBuffer.append("20");
        stringBuffer.append("02");
        stringBuffer.append("01");
        stringBuffer.append(GlobalTool.CheckCrc8(stringBuffer.toString(), stringBuffer.toString().length()));
        Log.d("蓝牙", "addCardCmd发送数据" + stringBuffer.toString());
        isSendCardCMD=true;
        BleManager.getInstance().write(
                mbleDevice,
                GlobalBlueDevice.getSERVICE_UUID(typeS),
                GlobalBlueDevice.getCHARACTERISTIC_WRITE_UUID(typeS),
                BleDeviceUtils.hexToBytes((stringBuffer.toString()).getBytes()),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("蓝牙---", "--发送蓝牙指令成功--添加磁卡" + BleDeviceUtils.hex2str(justWrite, justWrite.length));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙---", "--发送蓝牙指令失败--添加磁卡");
                    }
                });
    }

    //倒计时触发
    private CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            tv_near.setVisibility(View.GONE);
            tv_reading.setVisibility(View.VISIBLE);

        }
    };
    /**
     * 隐藏软键盘方法
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.e("蓝牙", "hideKeyboard   imm.isActive() = " + imm.isActive()
                + "       et.getWindowToken() = " + editText.getWindowToken());
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
    /**
     * Naming dialog for a card the lock just read. The confirm button works in two stages: the
     * first press hides tv_add and shows the name field, and the second press saves the card.
     */
    private void addCardStep2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.item_add_card, null);
        TextView tv_add = view.findViewById(R.id.tv_add);

        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);

        EditText et_card_name = view.findViewById(R.id.et_card_name);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleDeviceUtils.getInstance().getBleDevice()!=null){
                    // Cancelling removes the card from the lock only; the empty dbId keeps
                    // deleteCard from calling the server.
                    deleteCard(getId(cardId),"");
                }else {
                    finish();
                }

                hideKeyboard(KeyManageActivity.this,et_card_name);
                addCardDialog2.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_add.getVisibility() == View.VISIBLE) {
                    tv_add.setVisibility(View.GONE);
                    et_card_name.setVisibility(View.VISIBLE);
                }else {
                    // An empty name keeps the dialog open; otherwise the card is saved with type
                    // "02" and the dialog closes.
                    if (!TextUtils.isEmpty(et_card_name.getText())){
                        uploadKey(cardId,et_card_name.getText().toString(),"02");
                        addCardDialog2.dismiss();
                    }else {
                        ToastUtils.showShort("请输入磁卡名称");
                    }
                }
            }
        });

        builder.setView(view);
        builder.setCancelable(false);
        addCardDialog2 = builder.create();
        addCardDialog2.getWindow().setBackgroundDrawable(new BitmapDrawable());
        addCardDialog2.show();
    }
}
