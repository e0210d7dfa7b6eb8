/*
 * Main screen fragment that shows the selected family's devices and rooms in two switchable tabs,
 * plus a weather line for the current city. init reads the stored user token and asks for coarse
 * location; once location is allowed, it hands listener to TCLocationHelper, and the city it
 * returns drives getWeather. Separately, init binds the views in initview and then calls getdata.
 * getdata loads the families, selects the first one and requests page 1 of both lists. The family
 * popup and the pull-to-refresh and load-more handlers reuse getEquipmentlist and getRoomlist with
 * the shared familyId and page counters, and every response writes back into the adapters, count
 * labels and refresh layouts that initview bound.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseFragment;
import com.prinedex.intelligentdoorlock.bean.EquipmentListBean;
import com.prinedex.intelligentdoorlock.bean.FamilyListBean;
import com.prinedex.intelligentdoorlock.bean.RoomListBean;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.bean.WeatherConditionBean;
import com.prinedex.intelligentdoorlock.module.equipment.activity.AddTotalDeviceActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.FamilyManagementActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.MyRoomActivity;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.EquipmentAdapter;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.PopWinMyhomeAdapter;
import com.prinedex.intelligentdoorlock.module.equipment.adapter.RoomAdapter;
import com.prinedex.intelligentdoorlock.utils.FastJsonTools;
import com.prinedex.intelligentdoorlock.utils.TCLocationHelper;
import com.prinedex.intelligentdoorlock.utils.retrofit.BaseSubscriber;
import com.prinedex.intelligentdoorlock.utils.retrofit.ExceptionHandle;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in initview as the click listener for the family header, the add-device button, the
 * avatar and both tab headers, so onClick dispatches on the view id.
 */
public class EquipmentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One Intent field shared by every navigation path; each click builds a fresh Intent into it
     * just before startActivity.
     */
    private Intent            intent;
    private RelativeLayout    rl_myhome;
    private TextView          tv_myhome;
    private RelativeLayout    rl_add_device;
    private CircleImageView   iv_userphoto;
    private LinearLayout      ll_equipment;
    private LinearLayout      ll_room;
    private TextView          equipment;
    private TextView          equipment_tab;
    private TextView          tv_equipment;
    private TextView          room;
    private TextView          room_tab;
    private TextView          tv_room;
    private RecyclerView      rv_equipment;
    private RecyclerView      rv_room;
    private SmartRefreshLayout srlayout1;
    private SmartRefreshLayout srlayout2;
    /**
     * User token sent with the family, room and device requests; it stays null when no UserBean is
     * stored, and the requests are still sent with it.
     */
    private String            token;
    private UserBean          bean;
    /**
     * Holds the most recently built family popup so the popup's own item and header click handlers
     * can dismiss it.
     */
    private PopupWindow                      window;
    private PopWinMyhomeAdapter              adapter;
    private ImageView                        iv_weather;
    private TextView                         tv_weathercondition;
    /**
     * Assigned only inside getLocation, so onResume re-locates only after location has been
     * requested once with permission granted.
     */
    private LocationManager                  locationManager;
    /**
     * Last city reported by the location listener, or an empty string after a failed fix; its only
     * consumer is the getWeather call made right after it is set.
     */
    private String                           city;
    private EquipmentAdapter                 equipmentAdapter;
    private RoomAdapter                      roomAdapter;
    /**
     * Backing lists for the adapters: a page-1 response replaces the list object outright, while
     * later pages are appended to the current one.
     */
    private ArrayList<EquipmentListBean.ListBean> equipmentlist = new ArrayList<>();
    private ArrayList<RoomListBean.ListBean>      roomlist      = new ArrayList<>();
    /**
     * Families from getdata; each entry's setTyoe flag marks which family is selected when the
     * popup adapter renders the list.
     */
    private ArrayList<FamilyListBean.ListBean>    familylist    = new ArrayList<>();
    /**
     * Selected family id, sent as the company parameter of both list requests; it is 0 until
     * getdata or the popup picks a family.
     */
    private int                                   familyId      = 0;
    private int                                   equipmentId   = 0;
    private int                                   roomId        = 0;
    /**
     * Page numbers for the device and room lists; each is reset to 1 on refresh or on a family
     * change and raised by one on each load-more.
     */
    private int                                   equipmenpos   = 1;
    private int                                   roompos       = 1;

    @Override
    protected int setLayout(LayoutInflater inflater) {
        return R.layout.fragment_equipment;
    }

    /**
     * Location permission is checked first, but initview and getdata run straight after without
     * waiting for the permission answer, so the lists load even when location is refused.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        bean = UserBean.getUserBean();
        if (bean != null) {
            token = bean.getUserToken();
        }
        // checkSelfPermission yields PERMISSION_GRANTED or PERMISSION_DENIED; only the granted
        // value skips the runtime request.
        int value=getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        Log.d("zt", "定位权限" + value);
        if (value == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            // On grant, hasPermission starts the location lookup; on refusal, noPermission only
            // shows a toast, so no city is found and no weather request is sent.
            XXPermissions.with(getActivity()).permission(Manifest.permission.ACCESS_COARSE_LOCATION).request(new OnPermission() {
                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    getLocation();
                }

                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    ToastUtils.showShort("请打开定位权限");

                }
            });
        }
        initview();
        getdata();
    }

    /**
     * Caches the system LocationManager, which onResume needs for its provider check, then asks
     * TCLocationHelper for a position that is reported back through listener.
     */
    private void getLocation() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        //定位第一步
        TCLocationHelper.getMyLocation(getActivity(), listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        //网络定位已启用时重新定位
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            TCLocationHelper.getMyLocation(getActivity(), listener);
        }
    }

    /**
     * A field initialiser runs at construction, so listener is non-null by the time init or
     * onResume passes it to TCLocationHelper. Status 0 is the success case; any other status
     * clears city.
     */
    private TCLocationHelper.OnLocationListener listener = new TCLocationHelper.OnLocationListener() {
        @Override
        public void onLocationChanged(int status, double lat, double lng, Address address) {
            if (status == 0) {
                //定位成功（地址里没有城市时不查天气）
                if (address != null && address.getLocality() != null) {
                    city = address.getLocality();
                    Log.d("zt", city);
                    // Every successful fix with a locality sends a fresh weather request, so each
                    // resume with network location on can refresh the weather line.
                    getWeather(city);
                }
            } else {
                city = "";
            }
        }
    };
    //获取当前家庭
    private void getdata() {
        // Families are fetched as page 1 with size 100 in a single request; tenant is fixed to 1
        // here and in both list requests.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tenant", "1");
        paramMap.put("userToken", token);
        paramMap.put("no", "1");
        paramMap.put("size", "100");
        // postToXinge sends the map and reports through BaseSubscriber; a failure is only logged,
        // leaving familyId at 0 and both lists empty.
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/company/searchByStaff.htm", paramMap, new BaseSubscriber() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable ex) {
                        Log.e("zt", "Family_List==接口失败");
                    }

                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        Log.e("zt", "家庭列表==>" + response.toString());
                        FamilyListBean bean = FastJsonTools.getBean(response.toString(), FamilyListBean.class);
                        if (bean != null) {
                            // With at least one family, the first becomes selected: its flag is
                            // set for the popup, its id becomes familyId, both page counters reset
                            // and both lists are requested. familyId must be assigned before the
                            // two calls, since it is passed in as their company argument.
                            if (bean.getList().size() != 0) {
                                // The parsed response list itself becomes familylist, so the
                                // popup's later flag changes act on these same entries.
                                familylist = (ArrayList<FamilyListBean.ListBean>) bean.getList();
                                familylist.get(0).setTyoe(true);
                                familyId = familylist.get(0).getId();
                                equipmenpos = 1;
                                roompos = 1;
                                getEquipmentlist(familyId, equipmenpos);
                                getRoomlist(familyId, roompos);
                                tv_myhome.setText(familylist.get(0).getName());
                            }else{
                                ToastUtils.showShort("你还没有建立家庭");
                            }
                        }
                    }
                }
        );

    }

    //获取房间列表
    private void getRoomlist(int familyId, int pos) {
        // Room list loader. A pos of 1 replaces roomlist, and any other pos appends to it. The
        // count label always shows the accumulated total: a first page of 100 rooms followed by a
        // second page of 12 shows 112.
        HashMap map = new HashMap();
        map.put("tenant", "1");
        map.put("no", pos);
        map.put("size", "100");
        map.put("userToken", token);
        // The family id is sent as a string under company, while the page number goes in as the
        // int pos.
        map.put("company", "" + familyId);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/room/searchByStaff.htm", map, new BaseSubscriber() {

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable ex) {
                        Log.e("zt", "Room_List===接口失败");
                        // Both finishRefresh and finishLoadMore are called on error and on
                        // success, because the same request serves pull-to-refresh and load-more
                        // and only one of the two spinners is running at a time.
                        srlayout2.finishRefresh();
                        srlayout2.finishLoadMore();
                    }

                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        Log.e("zt", "房间列表==>" + response.toString());
                        RoomListBean bean = FastJsonTools.getBean(response.toString(), RoomListBean.class);
                        if (bean != null) {

                                // Page 1: the current list is emptied, then the field is swapped
                                // for the response list, and the adapter is handed that same list
                                // instance.
                                if (pos==1){
                                    if (roomlist.size() != 0) {
                                        roomlist.clear();
                                    }
                                    roomlist = (ArrayList<RoomListBean.ListBean>) bean.getList();
                                    roomAdapter.setNewData(roomlist);
                                }else{
                                    // Later pages: a non-empty page is appended to roomlist and
                                    // re-bound to the adapter; an empty page means the end was
                                    // reached, so only a toast is shown and the list stays as it
                                    // was.
                                    if (bean.getList().size()!=0){
                                        roomlist.addAll(bean.getList());
                                        roomAdapter.setNewData(roomlist);
                                    }else{
                                        ToastUtils.showShort("已经到底了");
                                    }
                                }


                            // Runs for both branches, so the label reflects the list after the
                            // replace or the append.
                            tv_room.setText(roomlist.size() + "个房间");
                        }
                        srlayout2.finishRefresh();
                        srlayout2.finishLoadMore();
                    }
                }
        );

    }

    //设备列表
    private void getEquipmentlist(int familyId, int pos) {
        // Same paging rules as getRoomlist, applied to the device request. It updates
        // equipmentlist, equipmentAdapter, tv_equipment and the srlayout1 spinners.
        HashMap map = new HashMap();
        map.put("tenant", "1");
        map.put("no", pos);
        map.put("size", "100");
        map.put("userToken", token);
        map.put("company", "" + familyId);
        mRetrofit.postToXinge("https://iot.doorlock.example/rest/device/searchByStaff.htm", map, new BaseSubscriber() {

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable ex) {
                        Log.e("zt", "Equipment_List===接口失败");
                        srlayout1.finishRefresh();
                        srlayout1.finishLoadMore();
                    }

                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        Log.e("zt", "设备列表==>" + response.toString());
                        EquipmentListBean bean = FastJsonTools.getBean(response.toString(), EquipmentListBean.class);
                        if (bean != null) {
                            // A pos of 1 discards earlier pages, which is what refresh and family
                            // switching depend on, since both reset equipmenpos before calling.
                            if (pos==1){
                                if (equipmentlist.size() != 0) {
                                    equipmentlist.clear();
                                }
                                equipmentlist = (ArrayList<EquipmentListBean.ListBean>) bean.getList();
                                equipmentAdapter.setNewData(equipmentlist);
                            }else{
                                if (bean.getList().size()!=0){
                                    equipmentlist.addAll(bean.getList());
                                    equipmentAdapter.setNewData(equipmentlist);
                                }else{
                                    ToastUtils.showShort("已经到底了");
                                }
                            }
                            // Counts the accumulated list: pages of 100 and 5 devices show 105
                            // followed by the device suffix.
                            tv_equipment.setText(equipmentlist.size() + "个设备");
                        }
                        srlayout1.finishRefresh();
                        srlayout1.finishLoadMore();
                    }
                }
        );

    }



    /**
     * Binds every view from mRootView, loads the avatar, registers click handlers, and sets up
     * both lists with their refresh and load-more listeners. init calls it before getdata so the
     * response callbacks find bound adapters, labels and refresh layouts.
     */
    private void initview() {
        rl_myhome = mRootView.findViewById(R.id.rl_myhome);
        tv_myhome = mRootView.findViewById(R.id.tv_myhome);
        srlayout1 = mRootView.findViewById(R.id.srlayout1);
        srlayout2 = mRootView.findViewById(R.id.srlayout2);
        rl_add_device = mRootView.findViewById(R.id.rl_add_device);
        iv_userphoto = mRootView.findViewById(R.id.iv_userphoto);
        ll_equipment = mRootView.findViewById(R.id.ll_equipment);
        ll_room = mRootView.findViewById(R.id.ll_room);
        equipment = mRootView.findViewById(R.id.equipment);
        equipment_tab = mRootView.findViewById(R.id.equipment_tab);
        tv_equipment = mRootView.findViewById(R.id.tv_equipment);
        room = mRootView.findViewById(R.id.room);
        room_tab = mRootView.findViewById(R.id.room_tab);
        tv_room = mRootView.findViewById(R.id.tv_room);
        rv_equipment = mRootView.findViewById(R.id.rv_equipment);
        rv_room = mRootView.findViewById(R.id.rv_room);
        iv_weather = mRootView.findViewById(R.id.iv_weather);
        tv_weathercondition = mRootView.findViewById(R.id.tv_weathercondition);

        // The avatar is loaded only when a UserBean exists, because isNotEmpty returns false for
        // null.
        if (ObjectUtils.isNotEmpty(bean)) {
            Glide.with(iv_userphoto).load(bean.getAvatar()).into(iv_userphoto);
        }
        rl_myhome.setOnClickListener(this);
        rl_add_device.setOnClickListener(this);
        iv_userphoto.setOnClickListener(this);
        ll_equipment.setOnClickListener(this);
        ll_room.setOnClickListener(this);

        // Two-column vertical grid for the device list.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        manager.setAutoMeasureEnabled(true);

        equipmentAdapter = new EquipmentAdapter();
        LinearLayoutManager manager3 = new LinearLayoutManager(getActivity());
        manager3.setAutoMeasureEnabled(true);
        // This linear manager is replaced by the grid manager on the later setLayoutManager call,
        // so devices end up laid out in two columns.
        rv_equipment.setLayoutManager(manager3);
        // Disabling nested scrolling stops this RecyclerView from dispatching nested scroll events
        // to its parents.
        rv_equipment.setNestedScrollingEnabled(false);
        rv_equipment.setAdapter(equipmentAdapter);
        rv_equipment.setLayoutManager(manager);

        // Second two-column grid, for rooms; each RecyclerView needs its own layout manager
        // instance.
        GridLayoutManager manager2 = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        manager2.setAutoMeasureEnabled(true);
        roomAdapter = new RoomAdapter(getActivity());
        LinearLayoutManager manager4 = new LinearLayoutManager(getActivity());
        manager4.setAutoMeasureEnabled(true);
        // As with the device list, the grid manager set after setAdapter is the one that stays in
        // effect.
        rv_room.setLayoutManager(manager4);
        rv_room.setNestedScrollingEnabled(false);
        rv_room.setAdapter(roomAdapter);
        rv_room.setLayoutManager(manager2);

        // Opens the device screen with familyId, the clicked position and the device's id, room
        // id, room name, type and room logo. Four of these are joined onto an empty string, so
        // they arrive as strings, and a null object value arrives as the text null.
        equipmentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                intent = new Intent(getActivity(), MyHomeActivity.class);
                intent.putExtra("familyId", familyId);
                intent.putExtra("equipmentpos", position);
                intent.putExtra("id", ""+equipmentlist.get(position).getId());
                intent.putExtra("roomId",""+equipmentlist.get(position).getRoomId());
                intent.putExtra("name",""+equipmentlist.get(position).getRoomName());
                intent.putExtra("type",""+equipmentlist.get(position).getType());
                intent.putExtra("bg_url",equipmentlist.get(position).getRoomLogo());
                startActivity(intent);
            }
        });
        // Opens the room screen with familyId and the room's id and logo, passed as the getters
        // return them with no string conversion.
        roomAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                intent= new Intent(getActivity(), MyRoomActivity.class);
                intent.putExtra("familyId", familyId);
                intent.putExtra("roomId",roomlist.get(position).getId());
                intent.putExtra("bg_url",roomlist.get(position).getLogo());
                startActivity(intent);
            }
        });

        // Pull-to-refresh on the device tab reloads page 1 for the current family, replacing the
        // whole list.
        srlayout1.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                equipmenpos = 1;
                getEquipmentlist(familyId, equipmenpos);
            }
        });
        // Load-more advances the counter before requesting: after a refresh, the first load-more
        // asks for page 2 and appends it.
        srlayout1.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                equipmenpos = equipmenpos + 1;
                getEquipmentlist(familyId, equipmenpos);
            }
        });

        // Room tab refresh, mirroring the device tab: it resets roompos and requests page 1.
        srlayout2.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
               roompos=1;
                getRoomlist(familyId, roompos);
            }
        });
        // Room load-more raises roompos before the request, so the next page is requested and
        // appended.
        srlayout2.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                roompos = roompos + 1;
                getRoomlist(familyId, roompos);
            }
        });
    }

    /**
     * Tab headers restyle each other. The active title becomes bold, darker and 20 sp, the other
     * normal, lighter and 16 sp. The inactive underline is INVISIBLE rather than GONE, so the
     * header layout keeps its size, while the inactive list's refresh layout is GONE.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_myhome://我的家庭
                popwin();
                break;
            case R.id.rl_add_device://添加设备
                // Passes the current familyId, which is still 0 if the family list has not loaded
                // yet.
                intent = new Intent(getActivity(), AddTotalDeviceActivity.class);
                intent.putExtra("familyId",familyId);
                startActivity(intent);
                break;
            case R.id.ll_equipment://设备
                equipment.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                room.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                equipment.setTextColor(Color.parseColor("#FF333333"));
                room.setTextColor(Color.parseColor("#FF666666"));
                equipment.setTextSize(20);
                room.setTextSize(16);
                equipment_tab.setVisibility(View.VISIBLE);
                room_tab.setVisibility(View.INVISIBLE);
                srlayout1.setVisibility(View.VISIBLE);
                srlayout2.setVisibility(View.GONE);
                break;
            case R.id.ll_room://房间
                equipment.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                room.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                equipment.setTextColor(Color.parseColor("#FF666666"));
                room.setTextColor(Color.parseColor("#FF333333"));
                equipment.setTextSize(16);
                room.setTextSize(20);
                equipment_tab.setVisibility(View.INVISIBLE);
                room_tab.setVisibility(View.VISIBLE);
                srlayout1.setVisibility(View.GONE);
                srlayout2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    //家庭列表
    private void popwin() {
        // Builds a new popup on every call, sized from the screen and the family count, shows it
        // under the family header, and fills it with familylist.
        View view = getLayoutInflater().inflate(R.layout.pop_myhome, null);
        int W = ScreenUtils.getScreenWidth();
        int H = ScreenUtils.getScreenHeight();
        int height = 0;

        // Default tiers, used for zero or more than two families. If H/5 is above 268: from 446 up
        // the height is 480; when H exceeds 2100 it is H/5 plus 30; otherwise it is H/5. Otherwise
        // the height is 278. With integer division, H=2340 gives 468, then 480; H=2200 gives 440,
        // then 470; H=1280 gives 256, then 278.
        if (H*1/5 > 268) {
            if (H*1/5 >= 446) {
                height = 480;
            } else if (H>2100){
                height = H*1/5 + 30;
            } else {
                height = H*1/5;
            }
        }else{
            height=278;
        }
        // One family overrides this with the same tiers minus the 2100 step and with 330 as the
        // top value: H=2340 gives 330, while H=2200 gives 440.
        if (familylist.size() == 1) {
            if (H*1/5 > 268) {
                if (H*1/5 >= 446) {
                    height = 330;
                } else {
                    height = H*1/5;
                }
            }else{
                height=278;
            }
        }
        // Two families use 430 as the top value instead, e.g. H=2340 gives 430 and H=1920 gives
        // 384.
        if (familylist.size() == 2) {
            if (H*1/5 > 268) {
                if (H*1/5 >= 446) {
                    height = 430;
                } else {
                    height = H*1/5;
                }
            }else{
                height=278;
            }

        }
        // The width is a third of the screen width by integer division, e.g. 1080 gives 360.
        window = new PopupWindow(view,W * 1 / 3, height);
        Log.e("zt", "屏幕宽" + W + "屏幕高" + H + "pop宽" + W * 1 / 3 + "pop高" + H * 1 / 5+"设置popupwin高度="+height);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it and
        // keeps key input, such as back, on the popup.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        // Anchored directly under rl_myhome with no x or y offset.
        window.showAsDropDown(rl_myhome, 0, 0);
        RecyclerView rcview = view.findViewById(R.id.rcview);
        TextView tv_name = view.findViewById(R.id.tv_name);
        adapter = new PopWinMyhomeAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setAutoMeasureEnabled(true);
        rcview.setLayoutManager(manager);
        rcview.setNestedScrollingEnabled(false);
        rcview.setAdapter(adapter);
        // The adapter is given familylist itself, so the selection flags changed on a click are
        // what the next popup's adapter renders.
        adapter.setNewData(familylist);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Dismisses first, then clears every family's flag and sets the clicked one, so
                // exactly one entry stays marked. It then switches familyId, updates the title and
                // reloads page 1 of both lists; the title changes at once while the lists refresh
                // asynchronously.
                window.dismiss();
                //切换家庭
                for (int i = 0; i < familylist.size(); i++) {
                    familylist.get(i).setTyoe(false);
                }
                familylist.get(position).setTyoe(true);
                familyId = familylist.get(position).getId();
                tv_myhome.setText(familylist.get(position).getName());
                equipmenpos = 1;
                roompos = 1;
                getEquipmentlist(familyId, equipmenpos);
                getRoomlist(familyId, roompos);
            }
        });
        // The popup's header text closes the popup and opens family management, with no family id
        // passed along.
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                //跳转到家庭管理
                intent = new Intent(getActivity(), FamilyManagementActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests weather by city name through a GET with a single location parameter; failures are
     * only logged, and the weather line keeps its previous content.
     */
    private void getWeather(String name) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("location", name);
        mRetrofit.get("https://cloud.weather.example/hotelcloud/weatherText.htm", paramMap, new BaseSubscriber() {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable ex) {
                Log.e("zt", "Weather==接口失败");
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Log.e("zt", "天气状态==>" + response.toString());
                WeatherConditionBean bean = FastJsonTools.getBean(response.toString(), WeatherConditionBean.class);
                //该城市暂无天气时没有weather
                if (bean != null && bean.getWeather() != null) {
                    tv_weathercondition.setText(bean.getWeather().getText()+" "+bean.getWeather().getTemperature() + "℃ | " + "空气"+bean.getAir().getCity().getQuality() + " PM2.5:" + bean.getAir().getCity().getPm25());
                    // The code string picks the icon resource that carries the same number. Codes
                    // 0 to 38 each have their own icon, and 99 as well as any code outside that
                    // set share the o99 icon through the explicit case and the default branch.
                    switch (bean.getWeather().getCode()){
                        case "0":
                            iv_weather.setBackgroundResource(R.mipmap.oo);
                            break;
                        case "1":
                            iv_weather.setBackgroundResource(R.mipmap.o1);
                            break;
                        case "2":
                            iv_weather.setBackgroundResource(R.mipmap.o2);
                            break;
                        case "3":
                            iv_weather.setBackgroundResource(R.mipmap.o3);
                            break;
                        case "4":
                            iv_weather.setBackgroundResource(R.mipmap.o4);
                            break;
                        case "5":
                            iv_weather.setBackgroundResource(R.mipmap.o5);
                            break;
                        case "6":
                            iv_weather.setBackgroundResource(R.mipmap.o6);
                            break;
                        case "7":
                            iv_weather.setBackgroundResource(R.mipmap.o7);
                            break;
                        case "8":
                            iv_weather.setBackgroundResource(R.mipmap.o8);
                            break;
                        case "9":
                            iv_weather.setBackgroundResource(R.mipmap.o9);
                            break;
                        case "10":
                            iv_weather.setBackgroundResource(R.mipmap.o10);
                            break;
                        case "11":
                            iv_weather.setBackgroundResource(R.mipmap.o11);
                            break;
                        case "12":
                            iv_weather.setBackgroundResource(R.mipmap.o12);
                            break;
                        case "13":
                            iv_weather.setBackgroundResource(R.mipmap.o13);
                            break;
                        case "14":
                            iv_weather.setBackgroundResource(R.mipmap.o14);
                            break;
                        case "15":
                            iv_weather.setBackgroundResource(R.mipmap.o15);
                            break;
                        case "16":
                            iv_weather.setBackgroundResource(R.mipmap.o16);
                            break;
                        case "17":
                            iv_weather.setBackgroundResource(R.mipmap.o17);
                            break;
                        case "18":
                            iv_weather.setBackgroundResource(R.mipmap.o18);
                            break;
                        case "19":
                            iv_weather.setBackgroundResource(R.mipmap.o19);
                            break;
                        case "20":
                            iv_weather.setBackgroundResource(R.mipmap.o20);
                            break;
                        case "21":
                            iv_weather.setBackgroundResource(R.mipmap.o21);
                            break;
                        case "22":
                            iv_weather.setBackgroundResource(R.mipmap.o22);
                            break;
                        case "23":
                            iv_weather.setBackgroundResource(R.mipmap.o23);
                            break;
                        case "24":
                            iv_weather.setBackgroundResource(R.mipmap.o24);
                            break;
                        case "25":
                            iv_weather.setBackgroundResource(R.mipmap.o25);
                            break;
                        case "26":
                            iv_weather.setBackgroundResource(R.mipmap.o26);
                            break;
                        case "27":
                            iv_weather.setBackgroundResource(R.mipmap.o27);
                            break;
                        case "28":
                            iv_weather.setBackgroundResource(R.mipmap.o28);
                            break;
                        case "29":
                            iv_weather.setBackgroundResource(R.mipmap.o29);
                            break;
                        case "30":
                            iv_weather.setBackgroundResource(R.mipmap.o30);
                            break;
                        case "31":
                            iv_weather.setBackgroundResource(R.mipmap.o31);
                            break;
                        case "32":
                            iv_weather.setBackgroundResource(R.mipmap.o32);
                            break;
                        case "33":
                            iv_weather.setBackgroundResource(R.mipmap.o33);
                            break;
                        case "34":
                            iv_weather.setBackgroundResource(R.mipmap.o34);
                            break;
                        case "35":
                            iv_weather.setBackgroundResource(R.mipmap.o35);
                            break;
                        case "36":
                            iv_weather.setBackgroundResource(R.mipmap.o36);
                            break;
                        case "37":
                            iv_weather.setBackgroundResource(R.mipmap.o37);
                            break;
                        case "38":
                            iv_weather.setBackgroundResource(R.mipmap.o38);
                            break;
                        case "99":
                            iv_weather.setBackgroundResource(R.mipmap.o99);
                            break;
                            default:
                                iv_weather.setBackgroundResource(R.mipmap.o99);
                                break;
                    }
                }
            }
        });
    }
}
