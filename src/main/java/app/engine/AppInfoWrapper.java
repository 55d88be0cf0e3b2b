/*
 * Wraps one AppInfo and passes reads through to it; list and loaded are public fields that start
 * empty and false and are not read here.
 */
package app.engine;

import java.util.ArrayList;
import java.util.Map;

public class AppInfoWrapper {
    private AppInfo info;
    public ArrayList<String> list;
    public boolean loaded;

    public AppInfoWrapper(AppInfo info) {
        this.info = info;
        loaded = false;
        list = new ArrayList<String>();
    }

    /**
     * Changes brand and package on the wrapped AppInfo; a key already built by getKey keeps the
     * old brand.
     */
    public void setTitles(String brand, String pkg) {
        this.info.setBrand(brand);
        this.info.setPackageName(pkg);
    }

    /**
     * @return the info
     */
    public AppInfo getInfo() {
        return info;
    }

    public Map<String, String> getConfig() {
        return info.getSettings();
    }

    public String getKey() {
        return info.getKey();
    }

    /**
     * Returns the config values file name, which AppInfo builds and caches on the first call.
     */
    public String getPromoText() {
        return info.getConfigValuesFile();
    }

    public String getDisplayName() {
        return this.info.getDisplayName();
    }

    public String getProduct() {
        return this.info.getProduct();
    }

    public String getPackage() {
        return this.info.getPackage();
    }

    public String getClientId() {
        return this.info.getClientId();
    }

    public String getRegion() {
        return this.info.getRegion();
    }

    public String getBrand() {
        return this.info.getBrand();
    }

    /**
     * @return the sku
     */
    public String getSku() {
        return this.info.getSku();
    }

    public boolean isReady() {
        return this.info.isReady();
    }

    public String getIdentifier() {
        return this.info.getId();
    }

}
