/*
 * Shows the signed-in user's families in a pull-to-refresh list and lets the user create a new
 * family with a name and an optional picture. getfamilylist pages through the server list and
 * keeps the shared pageIndex counter in step with the last page actually loaded. The add button
 * builds a dialog whose views are stored in fields. The picture popup, the upload callback,
 * onActivityResult and addfamily all read or write those fields, and the chosen picture address
 * lives in url. The activity starts no load in init; the list is fetched with page 1 from
 * onResume, and again after a successful create.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;
import com.prinedex.intelligentdoorlock.bean.UpLoadImageBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.FamilyManagementAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.PhotoPopupManager;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;
import com.prinedex.intelligentdoorlock.view.DefaultMapActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @ProjectName: IntelligentDoorlock
 * @Package: com.prinedex.intelligentdoorlock.module.equipment.activity
 * @Description: 家庭管理界面
 */
public class FamilyManagementActivity extends BaseActivity {
    private RecyclerView rcview;
    private FamilyManagementAdapter adapter;
    /**
     * Signed-in user; its token goes into every request, including the file upload, which reads it
     * from here again.
     */
    private UserBean bean;
    private String token;
    private Intent intent;
    private TextView tv_add;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View dialogview;
    private EditText et_username;
    private Window win;
    private RelativeLayout rl_scene_picture;
    private ImageView iv__scene_picture;
    private PopupWindow window;
    /**
     * Picture address for the family being created: null until a default picture is picked or an
     * upload succeeds, then sent as "logo".
     */
    private String url;
    private SmartRefreshLayout srlayout;
    /**
     * Backing list for the adapter; item clicks index into it, so it must hold the rows in the
     * order the adapter shows them.
     */
    private ArrayList<FamilyListBean.ListBean> familylist = new ArrayList<>();

    @Override
    protected int getResourcesId() {
        return R.layout.activity_familymanagement;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        bean = UserBean.getUserBean();
        token = bean.getUserToken();
        initview();
    }

    /**
     * @Description: 获取家庭列表
     */
    private void getfamilylist(final int pageIndex) {
        // Records the requested page before the call, so load-more increments from the last
        // requested page and the callbacks can roll it back.
        this.pageIndex = pageIndex;
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        // "no" is the page number; each page asks for up to 100 rows.
        map.put("no", pageIndex);
        map.put("size", "100");
        mRetrofit.postToXinge("https://iot.lockvendor.example/rest/company/searchByStaff.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("zt", "接口失败");
                // Only a failed load-more is rolled back, e.g. failing on page 3 resets the
                // counter to 2 so the next load-more asks for 3 again; page 1 stays 1.
                if (pageIndex > 1) {
                    //这一页没加载到，下次加载更多仍取这一页
                    FamilyManagementActivity.this.pageIndex = pageIndex - 1;
                }
                // Both indicators are finished whatever the gesture was, so neither spinner is
                // left running after a failure.
                srlayout.finishRefresh();
                srlayout.finishLoadMore();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "家庭列表==>" + jsonObject.toString());
                FamilyListBean bean = FastJsonTools.getBean(jsonObject.toString(), FamilyListBean.class);
                if (bean != null) {
                    // Page 1 replaces the whole list, as for a pull-down, a resume or the reload
                    // after a create; higher pages append.
                    if (pageIndex == 1) {
                        // Clears the old list before the field is pointed at the server's new
                        // list, which then becomes the adapter's data.
                        if (familylist.size() != 0) {
                            familylist.clear();
                        }
                        familylist = (ArrayList<FamilyListBean.ListBean>) bean.getList();
                        //刷新RV
                        adapter.setNewData(familylist);
                    } else {
                        // An empty later page means no more data: the counter goes back by one,
                        // e.g. from 4 to 3, so another load-more retries page 4 rather than
                        // skipping ahead.
                        if (bean.getList().size() != 0) {
                            familylist.addAll(bean.getList());
                            adapter.setNewData(familylist);
                        } else {
                            FamilyManagementActivity.this.pageIndex = pageIndex - 1;
                            ToastUtils.showShort("到底了");
                        }
                    }
                }
                // Runs even when the response could not be parsed into a bean, so refresh and
                // load-more always end.
                srlayout.finishRefresh();
                srlayout.finishLoadMore();
            }
        });
    }

    private void initview() {
        rcview = findViewById(R.id.rcview);
        tv_add = findViewById(R.id.tv_add);
        srlayout = findViewById(R.id.srlayout);
        //创建adapter对象
        adapter = new FamilyManagementAdapter(this);
        //把LinearLayoutManager设置给RecycleView
        LinearLayoutManager layoutManager = new LinearLayoutManager(FamilyManagementActivity.this);
        layoutManager.setAutoMeasureEnabled(true);
        rcview.setLayoutManager(layoutManager);
        rcview.setNestedScrollingEnabled(false);
        //设置适配器
        rcview.setAdapter(adapter);
        // Copies the tapped family's fields into extras for the detail screen. Any change made
        // there shows here because onResume reloads page 1 when the user returns.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                intent = new Intent(FamilyManagementActivity.this, MyFamilyActivity.class);
                intent.putExtra("name", familylist.get(position).getName());
                intent.putExtra("id", familylist.get(position).getId());
                intent.putExtra("address", familylist.get(position).getAddress());
                intent.putExtra("roomNum", familylist.get(position).getRoomNum());
                intent.putExtra("deviceNum", familylist.get(position).getDeviceNum());
                startActivity(intent);
            }
        });

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //创建dialog
                builder = new AlertDialog.Builder(FamilyManagementActivity.this);
                //加载dialog的布局
                dialogview = View.inflate(FamilyManagementActivity.this, R.layout.dialog_addnewroom, null);
                builder.setView(dialogview);
                //点空白处可以消失
                builder.setCancelable(true);
                //初始化控件
                rl_scene_picture = dialogview.findViewById(R.id.rl_scene_picture);
                iv__scene_picture = dialogview.findViewById(R.id.iv__scene_picture);
                //新的家庭尚未选图片
                url = null;
                ImageView iv_delete = dialogview.findViewById(R.id.iv_delete);
                TextView tv_title = dialogview.findViewById(R.id.tv_title);
                TextView tv_determine = dialogview.findViewById(R.id.tv_determine);
                et_username = dialogview.findViewById(R.id.et_username);
                tv_title.setText(R.string.new_family);
                et_username.setHint(R.string.enter_family_name);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                rl_scene_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popwin();
                    }
                });
                // 确定按钮的点击事件
                tv_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addfamily();
                    }
                });
                dialog = builder.create();
                // An empty BitmapDrawable as the window background draws nothing, so only the
                // inflated layout's own background shows.
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();
            }
        });
        //下拉刷新
        srlayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getfamilylist(1);
            }
        });
        //加载更多
        srlayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Advances the page before requesting it. getfamilylist stores the value again and
                // lowers it if the page fails or comes back empty.
                pageIndex++;
                getfamilylist(pageIndex);
            }
        });
    }

    private void popwin() {
        //利用layoutInflater获得View
        View view = getLayoutInflater().inflate(R.layout.pop_upload, null);

        // Fixed pixel size and a fixed drop-down offset from the picture area. Being focusable and
        // outside-touchable lets a tap outside close it.
        window = new PopupWindow(view, 330,
                168);
        //设置popupWindow外部可点击
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.showAsDropDown(rl_scene_picture, 520, 40);
        //添加事件
        TextView select_default = view.findViewById(R.id.select_default);
        TextView add_upload = view.findViewById(R.id.add_upload);
        select_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(FamilyManagementActivity.this, DefaultMapActivity.class);
                // Request code 1. onActivityResult, however, selects the default-picture result by
                // resultCode 1, not by request code.
                startActivityForResult(intent, 1);
                window.dismiss();
            }
        });
        add_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
                // The listener is set again on each tap, and a picked path leads to an upload. The
                // manager also gets every activity result through onActivityResult.
                PhotoPopupManager.getInstance().show(FamilyManagementActivity.this, 2);
                PhotoPopupManager.getInstance().setOnPhotoSelectedListener(new PhotoPopupManager.OnPhotoSelectedListener() {
                    @Override
                    public void onPhotoSelected(final String path, int which) {
                        Log.e("zt", "返回Path:" + path);
                        // An empty path means nothing was chosen, so no loading dialog is shown
                        // and no upload starts.
                        if (!TextUtils.isEmpty(path)) {
                            showLoadDialog();
                            //创建文件实体类
                            File file = new File(path);
                            HashMap<String, File> file_map = new HashMap<>();
                            HashMap<String, String> params_map = new HashMap<>();
                            file_map.put("file", file);
                            params_map.put("tenant", "1");
                            // Here bean is still the activity's UserBean; the UpLoadImageBean
                            // local of the same name only exists inside onResponse.
                            params_map.put("userToken", bean.getUserToken());
                            mRetrofit.upload("https://iot.lockvendor.example/file/upload.htm", params_map, file_map, new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    String result;
                                    UpLoadImageBean bean;
                                    // Every way out of this callback calls dismissDialog: read
                                    // error, unparseable body, success and onFailure, so the
                                    // loading dialog opened above never stays up.
                                    try {
                                        //非200状态时body为null
                                        result = response.body() == null ? null : new String(response.body().bytes());
                                        Log.e("zt", "上传成功->>" + result);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.e("zt", "转换出错->>" + e.getMessage());
                                        ToastUtils.showShort("上传失败");
                                        dismissDialog();
                                        return;
                                    }
                                    bean = FastJsonTools.getBean(result, UpLoadImageBean.class);
                                    if (bean == null) {
                                        ToastUtils.showShort("上传失败");
                                        dismissDialog();
                                        return;
                                    }
                                    // The uploaded file's address becomes the logo sent by
                                    // addfamily and is previewed at 100×100. The user photo
                                    // drawable is shown if loading fails.
                                    url = bean.getUrl();
                                    RequestOptions options = new RequestOptions()
                                            .override(100, 100)
                                            .error(R.drawable.user_photo);
                                    Glide.with(FamilyManagementActivity.this)
                                            .load(url)
                                            .apply(options)
                                            .into(iv__scene_picture);
                                    dismissDialog();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    Log.e("zt", "上传失败->>" + t.getMessage());
                                    ToastUtils.showShort("上传失败");
                                    dismissDialog();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * @Description: 新建家庭
     */
    private void addfamily() {
        Map<String, Object> map = new HashMap<>();
        map.put("tenant", "1");
        map.put("userToken", token);
        // The name is trimmed before sending. The logo may be null when no picture was chosen.
        map.put("name", et_username.getText().toString().trim());
        map.put("logo", url);
        mRetrofit.postToXinge("https://iot.lockvendor.example/rest/company/create.htm", map, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable responeThrowable) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(responeThrowable.message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                Log.e("zt", "新建家庭==>" + jsonObject.toString());
                int Code = jsonObject.getInt("code");
                // Code 0 means created: the list reloads from page 1 and the dialog closes. Any
                // other code leaves the dialog open and shows the server's "msg", so the user can
                // correct the input and retry.
                if (Code == 0) {
                    ToastUtils.showShort("新建成功");
                    getfamilylist(1);
                    dialog.dismiss();
                } else {
                    //提示错误信息
                    ToastUtils.showShort(jsonObject.getString("msg"));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the photo manager first, so camera or gallery results reach its
        // listener before the default-picture check.
        PhotoPopupManager.getInstance().onActivityResulted(FamilyManagementActivity.this, requestCode, resultCode, data);
        // resultCode 1 is treated as a default picture chosen in DefaultMapActivity. Its "url"
        // extra replaces any earlier picture and is previewed in the open dialog's image view.
        if (resultCode == 1) {
            if (data != null) {
                url = data.getStringExtra("url");
                RequestOptions options = new RequestOptions()
                        .override(100, 100)
                        .error(R.drawable.user_photo);
                Glide.with(FamilyManagementActivity.this)
                        .load(url)
                        .apply(options)
                        .into(iv__scene_picture);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading page 1 on every resume covers the first display and any changes made on
        // screens opened from here.
        getfamilylist(1);
    }
}
