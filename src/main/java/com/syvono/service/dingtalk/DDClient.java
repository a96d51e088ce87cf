package com.syvono.service.dingtalk;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DDClient {

    @Value("${dingtalk.oapiUrl}")
    private String oapiUrl;

    public String getAccessToken(String appKey, String appSecret) {
        return execute(HttpRequest.get(oapiUrl + "/gettoken").form("appkey", appKey).form("appsecret", appSecret))
                .getString("access_token");
    }

    /**
     * Sends the request and returns its JSON answer; an error status or a non-zero errcode throws with its message.
     */
    public static JSONObject execute(HttpRequest request) {
        try (HttpResponse response = request.execute()) {
            JSONObject result = JSON.parseObject(response.body());
            if (!response.isOk() || result.getIntValue("errcode") != 0) {
                throw new IllegalStateException(result.containsKey("errmsg") ? result.getString("errmsg") : result.getString("message"));
            }
            return result;
        }
    }

}
