/*
 * Reads employees from form records and writes each one's latest attendance punch back into that
 * record. getCheckWorkDetails builds a window from 08:00 yesterday to 06:00 today, fetches form
 * rows whose date field falls in it, then queries the attendance client for each row's first
 * employee. The last returned punch time is stored in another date field of that row.
 */
package com.syvono.pulinbeili.service.impl;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syvono.pulinbeili.service.CheckWorkService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Attendance;
import com.syvono.utils.UtilMap;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CheckWorkServiceImpl implements CheckWorkService {

    private static final Logger log = LoggerFactory.getLogger(CheckWorkServiceImpl.class);

    @Autowired
    private DDClient_Attendance ddClientAttendance;

    @Autowired
    private DDClient ddClient;

    @Value("${dingtalk.appKey}")
    private String appKey;

    @Value("${dingtalk.appSecret}")
    private String appSecret;

    @Autowired
    private YDClient ydClient;

    @Autowired
    private YDService ydService;

    /**
     * FastDateFormat is thread-safe, so one shared instance can serve every call; output looks
     * like 2025-01-21 06:00:00 in the default zone.
     */
    FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void getCheckWork(Map data) {

        List<String> users = new ArrayList<>();
        users.add("17292584498122003");

        // Queries one fixed user over a fixed window and only logs each userCheckTime.
        List<Map> mapList = ddClientAttendance.listAttendanceResult(ddClient.getAccessToken(appKey, appSecret), users.toArray(new String[0]),
                "2025-01-20 8:00:00", "2025-01-21 8:00:00", 0, 50);

        mapList.forEach(e -> {
            log.info("打卡时间：{}", e.get("userCheckTime"));
            System.out.println(e.get("userCheckTime"));
        });

    }

    @Override
    public void getCheckWorkDetails(Map data) {

        log.info("开始获取昨日加班员工下班打卡时间");
        long startTime;
        long endTime;

        // Holds the window as epoch-millisecond strings, start first then end, for the form range
        // filter.
        List<String> dateList = new ArrayList<>();
        // 获取当前日期的6点时间
        LocalDateTime todayAt6AM = LocalDate.now().atTime(6, 0, 0);
        // 将LocalDateTime转换为ZonedDateTime，以处理时区问题
        ZonedDateTime zdt = todayAt6AM.atZone(ZoneId.systemDefault());
        // 获取毫秒值
        endTime = zdt.toInstant().toEpochMilli();

        // 起始时间为前一日8点
        Calendar calendar = Calendar.getInstance();
        // Calendar uses the same default zone as ZoneId.systemDefault(), so both window ends
        // agree.
        calendar.setTimeInMillis(endTime);

        // Example: run on day D at 06:10, end is D 06:00 and start becomes D-1 08:00, a 22-hour
        // window.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        startTime = calendar.getTimeInMillis();
        // Serialised as [["start","end"]]: an array whose single element is the two-item list.
        dateList.add(String.valueOf(startTime));
        dateList.add(String.valueOf(endTime));
        // 查询时间范围内的全部表单数据
        List<Map> formDataList = ydService.queryFormData_all(YDParam.builder()
                .appType("APP_PLACEHOLDER")
                .systemToken("SYSTEM_TOKEN_PLACEHOLDER")
                .formUuid("FORM-16D7E1051BF24129843B35F3BFDE7750B3G1")
                .searchFieldJson(JSON.toJSONString(UtilMap.map(
                        "dateField_m3zje9sf", new Object[]{dateList}
                ))).build());

        log.info("数据条数：{}", formDataList.size());

        formDataList.forEach(e -> {

            // Rebuilt for each row so every attendance query covers one employee.
            List<String> users = new ArrayList<>();

            // The id field holds JSON array text, sometimes quoted as a string. Parsing twice
            // yields the array either way. Only the first employee is used; a row with none is skipped.
            String emp = String.valueOf(e.get("employeeField_lypk7z4h_id"));

            log.info("emp:{}", emp);

            // 将字符串转换为一个Object对象
            Object parse = JSON.parse(emp);

            // 将该Object对象转换为JSONArray对象
            JSONArray jsonArray = JSON.parseArray(String.valueOf(parse));
            // A null or empty id array skips the row, leaving it without an update.
            if (ObjectUtil.isEmpty(jsonArray)) {
                return;
            }

            // 取第一个员工ID
            users.add(jsonArray.get(0).toString());

            // Both ends are reformatted as date-time strings in the default zone for the
            // attendance query.
            log.info("startTime:{}", dateFormat.format(new Date(startTime)));
            log.info("endTime:{}", dateFormat.format(new Date(endTime)));

            // An access token is requested again for every row.
            List<Map> mapList = ddClientAttendance.listAttendanceRecord(ddClient.getAccessToken(appKey, appSecret), users,
                    dateFormat.format(new Date(startTime)), dateFormat.format(new Date(endTime)));

            log.info("打卡记录数：{}", mapList.size());

            // The first record is only logged; the last record's userCheckTime is the value
            // written back.
            if (ObjectUtil.isNotNull(mapList) && mapList.size() > 0) {
                log.info("上班打卡时间：{}", mapList.get(0).get("userCheckTime"));
                log.info("下班打卡时间：{}", mapList.get(mapList.size() - 1).get("userCheckTime"));

                // Updates the row by its formInstanceId, setting dateField_m3ztdfi1 to a
                // one-element array holding the last punch time; rows with no records keep their
                // previous value.
                ydClient.operateData(YDParam.builder()
                        .appType("APP_PLACEHOLDER")
                        .systemToken("SYSTEM_TOKEN_PLACEHOLDER")
                        .formInstanceId(e.get("formInstanceId").toString())
                        .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                "dateField_m3ztdfi1", new Object[]{mapList.get(mapList.size() - 1).get("userCheckTime")}
                        ))).build(), YDConf.FORM_OPERATION.update);
            }

        });

    }

}
