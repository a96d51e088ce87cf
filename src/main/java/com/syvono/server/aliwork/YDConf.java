package com.syvono.server.aliwork;

public class YDConf {

    public enum FORM_OPERATION {
        update
    }

}
