package com.syvono.server.aliwork;

import lombok.Builder;
import lombok.Data;

/**
 * The body of a Yida form request; fields left null are not sent.
 */
@Data
@Builder
public class YDParam {

    private String appType;

    private String systemToken;

    private String formUuid;

    private String searchFieldJson;

    private Integer currentPage;

    private Integer pageSize;

    private String formInstanceId;

    private String updateFormDataJson;

}
