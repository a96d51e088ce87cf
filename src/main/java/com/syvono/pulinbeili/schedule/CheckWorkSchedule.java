/*
 * Runs the overtime clock-out back-fill daily at 06:10 and 11:30 by calling the service with an
 * empty map. The bean, and with it scheduling, is only registered when the spel.scheduling
 * property is set to a value other than false.
 */
package com.syvono.pulinbeili.schedule;

import com.syvono.pulinbeili.service.CheckWorkService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling")
public class CheckWorkSchedule {

    private static final Logger log = LoggerFactory.getLogger(CheckWorkSchedule.class);


    @Autowired
    private CheckWorkService checkWorkService;

    /**
     * Fires at 06:10:00 each day in the server's default zone, just after the 06:00 end of the
     * window that the service queries.
     */
    @Scheduled(cron = "0 10 6 * * ?")
    void checkWorkDetails() {
        // 获取昨日加班员工下班打卡时间
        checkWorkService.getCheckWorkDetails(new HashMap<>());
    }

    /**
     * Fires at 11:30:00 each day and repeats the same call, so the back-fill runs twice over the
     * same window.
     */
    @Scheduled(cron = "0 30 11 * * ?")
    void checkWorkDetailsTest() {
        // 获取昨日加班员工下班打卡时间
        checkWorkService.getCheckWorkDetails(new HashMap<>());
    }

}
