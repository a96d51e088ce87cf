/*
 * Exposes two POST endpoints under /checkWork that hand the JSON request body, read as a map, to
 * the attendance service. Each endpoint returns McR.success() once the service call completes, so
 * callers get no data back.
 */
package com.syvono.pulinbeili.controller;

import com.syvono.pulinbeili.service.CheckWorkService;
import com.syvono.server.common.McR;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/checkWork")
public class CheckWorkController {

    private static final Logger log = LoggerFactory.getLogger(CheckWorkController.class);

    @Autowired
    private CheckWorkService checkWorkService;

    /**
     * An exception thrown by the service propagates, so success is only returned after the lookup
     * finishes without error.
     */
    @PostMapping("test")
    McR test(@RequestBody Map<String, Object> data) {

        checkWorkService.getCheckWork(data);

        return McR.success();

    }

    /**
     * Runs the same back-fill as the scheduled job, on demand.
     */
    @PostMapping("details")
    McR details(@RequestBody Map<String, Object> data) {

        checkWorkService.getCheckWorkDetails(data);

        return McR.success();
    }

}
