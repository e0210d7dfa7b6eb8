/*
 * Shows the rooms of one family (the intent's "id"), lets the user open a room or create a new
 * one, and picks or uploads a picture for it. onResume and pull-to-refresh load page 1 through
 * getdata, and load-more asks for the next page, with pageIndex rolled back when a page fails or
 * comes back empty. The add dialog, popwin and onActivityResult all write to the shared url field
 * and the dialog's image view. addroom then sends that url as the room's "logo" and reloads page 1
 * on success.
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
import com.prinedex.intelligentdoorlock.bean.RoomListBean;
import com.prinedex.intelligentdoorlock.bean.UpLoadImageBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.RoomManagementAdapter;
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

public class RoomManagementActivity extends BaseActivity {

    private RecyclerView rcview;
    private TextView tv_add;
    private RoomManagementAdapter adapter;
    private Intent intent;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View dialogview;
    private EditText et_username;
    private RelativeLayout rl_scene_picture;
    private Window win;
    private PopupWindow window;
    private ImageView iv__scene_picture;
    /**
     * Picture chosen for the room being created. It is reset to null each time the add dialog
     * opens, and set by the upload callback or by the default-image result in onActivityResult.
     * addroom reads it as "logo", so a room created without a choice sends null.
     */
    private String url;
    /**
     * Family id from the launching intent, or -1 when the extra is missing. It is sent as
     * "company" both when listing and when creating rooms.
     */
    private int id;
    private SmartRefreshLayout srlayout;
    private UserBean userBean;
    /**
     * Holds every room loaded so far and is the same list the adapter shows, so a click position
     * indexes straight into it.
     */
    private ArrayList<RoomListBean.ListBean> roomlist = new ArrayList<>();

    @Override
    protected int getResourcesId() {
        return R.layout.activity_roommanagement;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // Read once here; every request in this screen takes its token from this object.
        userBean = UserBean.getUserBean();
        initview();
    }

    /**
     * Fetches one page of up to 100 rooms and records the requested page in pageIndex before the
     * call returns. The callbacks use the captured parameter, not the field, so they roll back
     * relative to the page that was actually asked for.
     */
    private void getdata(int pageIndex){
        this.pageIndex = pageIndex;
        Map<String, Object> param = new HashMap<>();
        param.put("tenant", "1");
        param.put("no", pageIndex);
        param.put("size", "100");
        param.put("userToken", userBean.getUserToken());
        param.put("company", id + "");
        mRetrofit.postToXinge("https://iot.lockvendor.example/rest/room/searchByStaff.htm", param, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
                if (pageIndex > 1) {
                    //这一页没加载到，下次加载更多仍取这一页
                    RoomManagementActivity.this.pageIndex = pageIndex - 1;
                }
                // Both indicators are closed because the same method serves refresh and load-more,
                // and the callback cannot tell which one started it.
                srlayout.finishRefresh();
                srlayout.finishLoadMore();
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "房间列表==>"+response.toString());
                RoomListBean roomListBean =
                        FastJsonTools.getBean(response.toString(), RoomListBean.class);
                if (roomListBean != null) {
                    // Page 1 discards what was shown and starts over, as used by refresh, onResume
                    // and after a room is created.
                    if (pageIndex == 1) {
                        if (roomlist.size() != 0) {
                            roomlist.clear();
                        }
                        // The field now points at the response's own list, which is then handed to
                        // the adapter. Later pages append to this same object, so the list and the
                        // adapter stay in step.
                        roomlist = (ArrayList<RoomListBean.ListBean>) roomListBean.getList();
                        adapter.setNewData(roomlist);
                    } else {
                        // A later page is appended only if it has rooms. A non-empty page keeps
                        // pageIndex as it is.
                        if (roomListBean.getList().size() != 0) {
                            roomlist.addAll(roomListBean.getList());
                            adapter.setNewData(roomlist);
                        } else {
                            // Example: load-more from page 1 asks for page 2. If page 2 is empty,
                            // pageIndex drops back to 1, so the next load-more asks for page 2
                            // again instead of skipping ahead.
                            RoomManagementActivity.this.pageIndex = pageIndex - 1;
                            ToastUtils.showShort("已经到底了");
                        }
                    }
                }
                srlayout.finishRefresh();
                srlayout.finishLoadMore();
            }
        });
    }

    private void initview() {
        rcview = findViewById(R.id.rcview);
        tv_add = findViewById(R.id.tv_add);
        srlayout = findViewById(R.id.srlayout);
        // Read here, before any request, because getdata and addroom both send it.
        id = getIntent().getIntExtra("id", -1);
        adapter = new RoomManagementAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rcview.setLayoutManager(linearLayoutManager);
        rcview.setNestedScrollingEnabled(false);
        rcview.setAdapter(adapter);

        // Opens the room's detail screen with its id, its family (company) and its logo, used
        // there as the background.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                intent = new Intent(RoomManagementActivity.this, MyRoomActivity.class);
                intent.putExtra("roomId", roomlist.get(position).getId());
                intent.putExtra("familyId", roomlist.get(position).getCompany());
                Log.d("zt","---------"+roomlist.get(position).getLogo());
                intent.putExtra("bg_url", roomlist.get(position).getLogo());
                startActivity(intent);
            }
        });


        // Builds a fresh dialog on every tap, so et_username and iv__scene_picture always refer to
        // the newest dialog's views.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder = new AlertDialog.Builder(RoomManagementActivity.this);
                dialogview = View.inflate(RoomManagementActivity.this, R.layout.dialog_addnewroom, null);
                builder.setView(dialogview);
                builder.setCancelable(true);
                ImageView iv_delete = dialogview.findViewById(R.id.iv_delete);
                TextView tv_title = dialogview.findViewById(R.id.tv_title);
                et_username = dialogview.findViewById(R.id.et_username);
                rl_scene_picture = dialogview.findViewById(R.id.rl_scene_picture);
                iv__scene_picture = dialogview.findViewById(R.id.iv__scene_picture);
                //新的房间尚未选图片
                url = null;
                TextView tv_determine = dialogview.findViewById(R.id.tv_determine);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_title.setText("新建房间");
                et_username.setHint("请输入新的房间名");
                rl_scene_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popwin();
                    }
                });
                tv_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // addroom reads the name text synchronously, so dismissing afterwards does
                        // not lose the input.
                        addroom();
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                // A drawable with no bitmap replaces the default window background, leaving only
                // the inflated layout visible.
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                dialog.show();

            }
        });

        // A pull starts over from page 1.
        srlayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getdata(1);
            }
        });

        srlayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The field is advanced first. getdata stores it again and moves it back if that
                // page fails or is empty.
                pageIndex++;
                getdata(pageIndex);
            }
        });
    }

    /**
     * Creates a room in the current family from the dialog's trimmed name and the chosen url. On
     * success it reloads page 1 so the new room appears; otherwise the server's message is shown.
     */
    private void addroom() {
        Map<String, Object> param = new HashMap<>();
        param.put("tenant", "1");
        param.put("userToken", userBean.getUserToken());
        param.put("company", id);
        param.put("logo", url);
        param.put("name", et_username.getText().toString().trim());
        mRetrofit.postToXinge("https://iot.lockvendor.example/rest/room/create.htm", param, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.e("zt", "接口失败");
                ToastUtils.showShort(e.message);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "新建房间==>"+response.toString());
                FamilyListBean baseBean =
                        FastJsonTools.getBean(response.toString(), FamilyListBean.class);
                if (baseBean != null) {
                    // A parsed body alone does not mean success; only code 0 does, and any other
                    // code shows the "msg" text.
                    if (response.getInt("code") == 0) {
                        getdata(1);
                    } else {
                        ToastUtils.showShort(response.getString("msg"));
                    }
                }
            }
        });
    }

    /**
     * Offers two sources for the room picture. One is a default image picked in another screen,
     * which returns through onActivityResult. The other is a photo from PhotoPopupManager, which
     * is uploaded to the server, and the returned url is kept.
     */
    private void popwin() {
        View popView = getLayoutInflater().inflate(R.layout.pop_upload, null);
        // Width and height are given in pixels. They are fixed sizes and are not measured from the
        // layout.
        window = new PopupWindow(popView, 330, 168);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        // Drops the popup below the picture row, shifted by fixed pixel offsets.
        window.showAsDropDown(rl_scene_picture, 520, 40);
        TextView select_default = popView.findViewById(R.id.select_default);
        TextView add_upload = popView.findViewById(R.id.add_upload);

        select_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(RoomManagementActivity.this, DefaultMapActivity.class);
                // The chosen image comes back in onActivityResult, which recognises it by result
                // code 1 and a "url" extra, whatever the request code.
                startActivityForResult(intent, 1);
                window.dismiss();
            }
        });

        add_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                // The listener is set after show. The selection arrives later, once
                // onActivityResult has forwarded the picker result to PhotoPopupManager.
                PhotoPopupManager.getInstance().show(RoomManagementActivity.this, 2);
                PhotoPopupManager.getInstance().setOnPhotoSelectedListener(new PhotoPopupManager.OnPhotoSelectedListener() {
                    @Override
                    public void onPhotoSelected(String path, int checkno) {
                        Log.e("zt", "返回Path:" + path);
                        // Cancelling the picker gives an empty path. Returning before the loading
                        // dialog opens means nothing needs closing.
                        if (TextUtils.isEmpty(path)) {
                            return;
                        }
                        // Every outcome below calls dismissDialog: a read error, an unparseable
                        // body, success and network failure.
                        showLoadDialog();
                        File file = new File(path);
                        HashMap<String, File> fileHashMap = new HashMap<>();
                        HashMap<String, String> params = new HashMap<>();
                        fileHashMap.put("file", file);
                        params.put("tenant", "1");
                        params.put("userToken", userBean.getUserToken());
                        mRetrofit.upload("https://iot.lockvendor.example/file/upload.htm"
                                , params
                                , fileHashMap, new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call,
                                                           Response<ResponseBody> response) {
                                        String result;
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
                                        UpLoadImageBean bean =
                                                FastJsonTools.getBean(result, UpLoadImageBean.class);
                                        // An unparseable response also counts as failure, and url
                                        // keeps its earlier value.
                                        if (bean == null) {
                                            ToastUtils.showShort("上传失败");
                                            dismissDialog();
                                            return;
                                        }
                                        // The uploaded file's server url becomes the room logo and
                                        // is previewed at 100x100, with a fallback drawable if
                                        // loading fails.
                                        url = bean.getUrl();
                                        RequestOptions options = new RequestOptions().override(100, 100)
                                                .error(R.drawable.user_photo);
                                        Glide.with(RoomManagementActivity.this)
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
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also serves as the first load, since init does not fetch. Returning from a room's screen
        // or from a picker reloads page 1.
        getdata(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to PhotoPopupManager first, so its photo flow can complete and reach
        // onPhotoSelected.
        PhotoPopupManager.getInstance().onActivityResulted(this, requestCode, resultCode, data);
        // Only the default-image screen's result is handled here. iv__scene_picture is set only
        // after the add dialog has been built.
        if (resultCode == 1 && data != null) {
            url = data.getStringExtra("url");
            RequestOptions options = new RequestOptions().override(100, 100).error(R.drawable.user_photo);
            Glide.with(this).load(url).apply(options).into(iv__scene_picture);
        }
    }
}
