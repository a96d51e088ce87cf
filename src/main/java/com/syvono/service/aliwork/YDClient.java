package com.syvono.service.aliwork;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.dingtalk.DDClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class YDClient {

    @Autowired
    private DDClient ddClient;

    @Value("${dingtalk.appKey}")
    private String appKey;

    @Value("${dingtalk.appSecret}")
    private String appSecret;

    @Value("${dingtalk.apiUrl}")
    private String apiUrl;

    /**
     * One page of the form's rows that match searchFieldJson: currentPage, totalCount and data.
     */
    public JSONObject queryFormData(YDParam param) {
        return send(HttpRequest.post(apiUrl + "/v1.0/yida/forms/instances/search"), param);
    }

    /**
     * Merges updateFormDataJson into the row formInstanceId; update is the only operation.
     */
    public JSONObject operateData(YDParam param, YDConf.FORM_OPERATION operation) {
        return send(HttpRequest.put(apiUrl + "/v1.0/yida/forms/instances"), param);
    }

    private JSONObject send(HttpRequest request, YDParam param) {
        return DDClient.execute(request.header("x-acs-dingtalk-access-token", ddClient.getAccessToken(appKey, appSecret))
                .body(JSON.toJSONString(param)));
    }

}
