/*
 * Each setter routes its argument through StringUtils.isEmpty, so later code has to test only one
 * absent case, null. The fields have no getters, so only code in the same package can read them.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import app.util.StringUtils;

public class ConfigOverrideKey {
    // Lookup key parts; empty values are kept as null.
    String appId;
    String configId;
    String environment;
    String orgUnit;
    String userId;

    public void setEnvironment(String environment) {
        this.environment = (StringUtils.isEmpty(environment)) ? null : environment;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = (StringUtils.isEmpty(orgUnit)) ? null : orgUnit;
    }

    public void setUserId(String userId) {
        this.userId = (StringUtils.isEmpty(userId)) ? null : userId;
    }

    public void setAppId(String appId) {
        this.appId = (StringUtils.isEmpty(appId)) ? null : appId;
    }

    public void setConfigId(String configId) {
        this.configId = (StringUtils.isEmpty(configId)) ? null : configId;
    }
}
