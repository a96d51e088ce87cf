/*
 * Declares the two attendance operations used by the controller and scheduler.
 */
package com.syvono.pulinbeili.service;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;

public interface CheckWorkService {

    void getCheckWork(@RequestBody Map data);

    void getCheckWorkDetails(@RequestBody Map data);

}
