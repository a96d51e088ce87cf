package com.syvono.service.dingtalk;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.syvono.utils.UtilMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DDClient_Attendance {

    @Value("${dingtalk.oapiUrl}")
    private String oapiUrl;

    public List<Map> listAttendanceResult(String accessToken, String[] userIds, String workDateFrom, String workDateTo, int offset, int limit) {
        return post(accessToken, "/attendance/list", UtilMap.map("workDateFrom", workDateFrom, "workDateTo", workDateTo,
                "userIdList", userIds, "offset", offset, "limit", limit));
    }

    public List<Map> listAttendanceRecord(String accessToken, List<String> userIds, String checkDateFrom, String checkDateTo) {
        return post(accessToken, "/attendance/listRecord", UtilMap.map("userIds", userIds,
                "checkDateFrom", checkDateFrom, "checkDateTo", checkDateTo));
    }

    private List<Map> post(String accessToken, String path, Map<String, Object> body) {
        return DDClient.execute(HttpRequest.post(oapiUrl + path + "?access_token=" + accessToken).body(JSON.toJSONString(body)))
                .getJSONArray("recordresult").toJavaList(Map.class);
    }

}
