// Stand-in for CityPicker (com.lljjcoder.style.citylist.utils.CityListLoader): loads the city
// list (citylist.json on the classpath, a JSON array of {id, name, pinyin}) once and keeps it.
package com.lljjcoder.style.citylist.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lljjcoder.style.citylist.bean.CityInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CityListLoader {

    private static final CityListLoader INSTANCE = new CityListLoader();
    private List<CityInfoBean> cityList = new ArrayList<>();

    public static CityListLoader getInstance() {
        return INSTANCE;
    }

    public void loadCityData(Context context) {
        if (!cityList.isEmpty()) {
            return;
        }
        // The context is ignored and the list comes from the classpath, whereas CityPicker reads
        // its bundled city data from the app's assets.
        try (InputStream in = CityListLoader.class.getClassLoader().getResourceAsStream("citylist.json")) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            List<CityInfoBean> parsed = JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8), CityInfoBean.class);
            if (parsed != null) {
                cityList = parsed;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The cities loadCityData read (empty before it ran). */
    public List<CityInfoBean> getCityListData() {
        return cityList;
    }
}
