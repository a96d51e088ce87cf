package com.syvono.pulinbeili;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.pulinbeili.service.CheckWorkService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilMap;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The jobs against stubs/dingtalk.py, started with the placeholder key and secret.
 */
@SpringBootTest(properties = "spel.scheduling=true")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class JobsTest {

    static final String FORM = "FORM-16D7E1051BF24129843B35F3BFDE7750B3G1";

    @Autowired
    MockMvc mvc;

    @Autowired
    CheckWorkService checkWorkService;

    @Autowired
    ScheduledTaskHolder scheduledTasks;

    @Autowired
    YDClient ydClient;

    @Autowired
    YDService ydService;

    static long at(int daysAgo, int hour) {
        return at(LocalDate.now().minusDays(daysAgo).atTime(hour, 0).toString());
    }

    static long at(String time) {
        return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static Map<String, Object> punch(String userId, long time) {
        return UtilMap.map("userId", userId, "userCheckTime", time);
    }

    static Map<String, Object> row(String formInstanceId, long date, String employeeId) {
        return UtilMap.map("formInstanceId", formInstanceId, "formData", UtilMap.map("dateField_m3zje9sf", date, "employeeField_lypk7z4h_id", List.of(employeeId)));
    }

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) throws Exception {
        int port = NetUtil.getUsableLocalPort();
        File data = FileUtil.writeUtf8String(JSON.toJSONString(UtilMap.map("appKey", "APP_KEY", "appSecret", "APP_SECRET",
                "punches", List.of(punch("17292584498122003", at("2025-01-20T09:00")), punch("17292584498122003", at("2025-01-21T09:00")),
                        punch("E1", at(1, 9)), punch("E1", at(1, 20)), punch("E1", at(0, 7))),
                "forms", UtilMap.map(FORM, List.of(row("A", at(1, 12), "E1"), row("C", at(1, 12), "E3"), row("D", at(2, 12), "E1"))))), File.createTempFile("dingtalk", ".json"));
        Process process = new ProcessBuilder("python3", "stubs/dingtalk.py", String.valueOf(port), data.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        while (process.isAlive() && !NetUtil.isOpen(new InetSocketAddress("127.0.0.1", port), 100)) {
            Thread.sleep(50);
        }
        registry.add("dingtalk.oapiUrl", () -> "http://127.0.0.1:" + port);
        registry.add("dingtalk.apiUrl", () -> "http://127.0.0.1:" + port);
    }

    ResultActions call(String job) throws Exception {
        return mvc.perform(post("/checkWork/" + job).contentType(MediaType.APPLICATION_JSON).content("{}"));
    }

    // A row without punches in the window and a row outside it stay unchanged.
    void assertRowsSynced() {
        Map<Object, Object> written = new HashMap<>();
        ydService.queryFormData_all(YDParam.builder().formUuid(FORM).build())
                .forEach(row -> written.put(row.get("formInstanceId"), row.get("dateField_m3ztdfi1")));
        assertThat(written).hasSize(3).containsEntry("A", List.of(at(1, 20))).containsEntry("C", null).containsEntry("D", null);
    }

    @Test
    void testPrintsTheFixedUsersPunchesInTheFixedWindow(CapturedOutput output) throws Exception {
        call("test").andExpect(jsonPath("$.code").value(0));

        assertThat(output.getOut()).contains(at("2025-01-20T09:00") + "\n").doesNotContain(String.valueOf(at("2025-01-21T09:00")));
    }

    @Test
    void detailsAndEachDailyRunSyncTheRows() throws Exception {
        call("details").andExpect(jsonPath("$.code").value(0));
        assertRowsSynced();

        assertThat(scheduledTasks.getScheduledTasks()).extracting(task -> ((CronTask) task.getTask()).getExpression())
                .containsExactlyInAnyOrder("0 10 6 * * ?", "0 30 11 * * ?");
        for (ScheduledTask task : scheduledTasks.getScheduledTasks()) {
            ydClient.operateData(YDParam.builder().formInstanceId("A").updateFormDataJson("{\"dateField_m3ztdfi1\":null}").build(),
                    YDConf.FORM_OPERATION.update);
            task.getTask().getRunnable().run();
            assertRowsSynced();
        }
    }

    @Test
    void aWrongSecretFailsTheJobWithDingTalksMessage() {
        ReflectionTestUtils.setField(checkWorkService, "appSecret", "wrong");
        try {
            assertThatThrownBy(() -> call("test")).hasRootCauseMessage("invalid appkey or appsecret");
        } finally {
            ReflectionTestUtils.setField(checkWorkService, "appSecret", "APP_SECRET");
        }
    }

}
