package com.syvono.service.aliwork;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvono.server.aliwork.YDParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YDService {

    @Autowired
    private YDClient ydClient;

    /**
     * Every matching row of every page, each its form data plus formInstanceId.
     */
    public List<Map> queryFormData_all(YDParam param) {
        List<Map> rows = new ArrayList<>();
        param.setPageSize(100);
        for (int page = 1; ; page++) {
            param.setCurrentPage(page);
            JSONObject result = ydClient.queryFormData(param);
            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                Map row = data.getJSONObject(i).getJSONObject("formData");
                row.put("formInstanceId", data.getJSONObject(i).getString("formInstanceId"));
                rows.add(row);
            }
            if (data.isEmpty() || rows.size() >= result.getIntValue("totalCount")) {
                return rows;
            }
        }
    }

}
