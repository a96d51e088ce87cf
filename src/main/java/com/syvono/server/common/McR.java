package com.syvono.server.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The JSON reply of the endpoints.
 */
@Data
@AllArgsConstructor
public class McR {

    private int code;

    private String msg;

    public static McR success() {
        return new McR(0, "success");
    }

}
