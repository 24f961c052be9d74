package com.talretec.oldandroid.bean;

//{"error_code": 0,
//"msg": "ok",
//"inited": 1,
//"website": "...",
//"api_url": "..."}
public class ServerConfigBean {
    public String website;
    /**
     * Base address for API calls. website is a separate address.
     */
    public String api_url;
}
