/*
 * Lets the user search for a person by phone number and add the chosen person to a room of a
 * family. A search request is sent when Enter is released and after every text change. Its results
 * replace the shared list and the adapter's data. Tapping a row's add button opens a confirm
 * dialog for that row's id. Confirming posts the room, family and user id; on code 0 it posts a
 * "needRefresh" EventBus event and finishes. The token, roomId and familyId fields are filled in
 * init before any listener can fire.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.base.EventBusModel;
import com.prinedex.intelligentdoorlock.bean.AddPersonnelBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.PersonListAdapter2;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.onAddListener;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPersonnelActivity extends BaseActivity {


    private EditText et_search;
    private ImageView iv_delete;
    private RecyclerView rv_person_list;
    private PersonListAdapter2 adapter;
    private String token;
    private int roomId;
    private int familyId;
    private int userId;
    private AddPersonnelBean bean;
    private List<AddPersonnelBean.ListBean> list = new ArrayList<>();
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View dialogview;

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Read once from the user singleton; both the search request and the add request send it
        // as userToken.
        token = UserBean.getUserBean().getUserToken();
        // Both ids default to -1 when the intent lacks the extra, and that value is then sent as
        // "-1" in the add request.
        familyId = getIntent().getIntExtra("familyId", -1);
        roomId = getIntent().getIntExtra("roomId", -1);
        initview();
    }


    private void initview() {
        et_search = findViewById(R.id.et_search);
        iv_delete = findViewById(R.id.iv_delete);
        rv_person_list = findViewById(R.id.rv_person_list);
        rv_person_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PersonListAdapter2();
        adapter.setAddListener(new onAddListener() {
            @Override
            public void onAddClick(View view, int pos) {
                // pos indexes the list field, which the search callback replaces with each result
                // set; it must be the same list given to the adapter so the tapped row maps to the
                // right id.
                addDialog(list.get(pos).getId());
            }
        });
        rv_person_list.setAdapter(adapter);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so clearing the box also sends a
                // search with an empty phone.
                et_search.setText("");
            }
        });
        et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter produces both a down and an up event; checking ACTION_UP runs the search
                // once per press, after hiding the keyboard.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    SoftKeyboardUtils.closeInoutDecorView(AddPersonnelActivity.this);
                    searchPersonnel();
                    //搜索功能
                }

                if (keyCode == KeyEvent.KEYCODE_DEL && et_search.getKeyListener().getInputType() == InputType.TYPE_NULL) {

                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each typed or deleted character sends its own search
                // request.
                searchPersonnel();
            }
        });
    }

    /*添加对话框*/
    private void addDialog(int id) {
        //对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The local builder is separate from the field; only dialog is stored in the field, so
        // that cancel, confirm and the add callback can dismiss it.
        View view = View.inflate(this, R.layout.dialog_addpersonnel, null);
        //设置布局
        builder.setView(view);
        builder.setCancelable(true);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned at creation, before show, so it is set by the time a button
                // can be tapped.
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id is the user id captured from the tapped row; the dialog stays open until the
                // add request reports code 0.
                addpeople(id);
            }
        });
        dialog = builder.create();
        // An empty BitmapDrawable replaces the default dialog window background, so only the
        // inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.show();
    }


    private void addpeople(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        // roomId and familyId are sent as decimal strings, e.g. room 12 becomes "12".
        map.put("room", roomId + "");
        map.put("company", familyId + "");
        map.put("userId", id + "");
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/roommanager/create.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(throwable.message);
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "搜索用户信息==>" + result.toString());
                // The bean is only used as a non-null check here; success is read from "code" on
                // the raw JSON.
                bean = FastJsonTools.getBean(result.toString(), AddPersonnelBean.class);
                if (bean != null) {
                    // Code 0 means the person was added; any other code shows the server's "msg"
                    // and keeps the dialog open.
                    if (result.getInt("code") == 0) {
                        ToastUtils.showShort("添加成功");
                        dialog.dismiss();
                        EventBusModel eventBusModel = new EventBusModel();
                        // Listeners for type "needRefresh" can reload their lists; the event is
                        // posted before finish() closes this screen.
                        eventBusModel.setType("needRefresh");
                        eventBusModel.setMessage("1");
                        //通知刷新列表
                        EventBus.getDefault().post(eventBusModel);
                        finish();

                    } else {
                        ToastUtils.showShort(result.getString("msg"));
                    }
                }
            }
        });
    }

    public static class SoftKeyboardUtils {
        /**
         * 隐藏当前activity的键盘
         *
         * @param activity
         */
        public static void closeInoutDecorView(Activity activity) {
            // The decor view's window token lets the keyboard be hidden without knowing which
            // field has focus.
            View view = activity.getWindow().peekDecorView();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void searchPersonnel() {
        Log.d("zt", "用户输入----" + et_search.getText().toString().trim());
        Map<String, String> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        // Trimmed, so surrounding spaces do not change the query; an empty box sends an empty
        // phone.
        map.put("phone", et_search.getText().toString().trim() + "");
        mRetrofit.postToXinge("https://iot.doorlock.example//rest/hoteluser/search.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable throwable) {
                Log.e("zt", "接口失败");
            }

            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Log.e("zt", "搜索用户信息==>" + result.toString());
                bean = FastJsonTools.getBean(result.toString(), AddPersonnelBean.class);
                if (bean != null) {
                    if (result.getInt("code") == 0) {
                        // A non-empty result replaces the list field with the bean's own list
                        // object, so later row clicks read these results.
                        if (bean.getList().size() != 0) {
                            if (list.size() > 0)
                                list.clear();
                            list = bean.getList();
                            adapter.setData(list);
                        } else {
                            // An empty result clears the shown rows and tells the user no such
                            // user exists.
                            list.clear();
                            adapter.setData(list);
                            ToastUtils.showShort("该用户不存在");
                        }
                    } else {
                        // A non-zero code leaves the current rows as they were and shows the
                        // server's message.
                        ToastUtils.showShort(result.getString("msg"));
                    }
                }
            }
        });
    }

    @Override
    protected int getResourcesId() {
        return R.layout.activity_addpersonnel;
    }
}
