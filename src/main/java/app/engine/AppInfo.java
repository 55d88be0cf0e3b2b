/*
 * Describes one app: its key parts (id, region, product, brand, sku), package name, title,
 * formula-based display name, promo and the AppIdentifier releases it lists. An instance is built
 * either from explicit parts or from a serialized line, which loadFrom splits on '\020' into a
 * comma-separated info field, a title property key and a comma-separated identifier list. The key,
 * display name and config values file name are derived on first request and cached in their
 * fields, so later changes to the parts they come from do not reach them. Equality and hashing use
 * only id, region and product, and serialize writes back the key, formula and title.
 */
package app.engine;

import app.cache.list.RepositoryFile;
import app.cache.list.SessionTracer;
import app.formula.FormulaParser;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppInfo {

    private String key = null;
    private String title = "";
    private String titleKey = null;
    private String id = "";
    private String region = "";
    private String product = "";
    private String brand = "";
    private String formula = "";
    private String displayName = "";
    private String packageName = "";
    private String subtitle = "";
    private String sku = "";
    private Map<String, String> settings = null;
    private String clientId = "";
    private String promo = "";
    private String configValuesFile = "";
    public RepositoryFile config;
    private String notificationId;
    private boolean enabled = true;
    /**
     * Set by parseInfo from AppConfigDataSource when a promo is present, or later through
     * setReady.
     */
    private boolean ready = false;
    /**
     * True when the third comma field of the info token is "y" in any case.
     */
    private boolean yesFlag = false;
    /** The device file a custom app was installed from, and the version its name gives. */
    private String deviceFile = "";
    private String version = "";

    /**
     * A list of objects that identify specific versions of this
     * application; each object contains release information, as well as which
     * environment the items uses.
     */
    private ArrayList<AppIdentifier> identifiers = null;

    /**
     * Orders by display name upper-cased in Locale.US; getDisplayName may evaluate the formula and
     * cache the result while sorting.
     */
    public static Comparator<AppInfo> NAME_COMPARATOR = new Comparator<AppInfo>() {
        public int compare(AppInfo o1, AppInfo o2) {
            return o1.getDisplayName().toUpperCase(Locale.US).compareTo(o2.getDisplayName().toUpperCase(Locale.US));
        }
    };
    private boolean visible = true;

    /**
     * The key stays null here, so getKey later builds it as id+region+product+brand (sku is
     * empty); the display name also serves as the formula.
     */
    public AppInfo(String pkg, String id, String region, String product, String brand,
                   String displayName, String title) {
        this.packageName = pkg;
        this.id = id;
        this.region = region;
        this.product = product;
        this.brand = brand;
        this.displayName = displayName;
        this.formula = displayName;
        this.title = title;
    }

    /**
     * Each identifier gets this app's region as its environment and product as its promo level, so
     * those appear in its file name; the list is replaced on each call, not appended to.
     */
    private void loadIdentifiers(String[] tokens) {

        /**
         * The third token is a comma-separated list of package identifiers.
         */
        identifiers = new ArrayList<AppIdentifier>();
        String[] pkgIdentifiers = StringUtils.splitByChar(tokens[2], ',');

        for (String identifier : pkgIdentifiers) {

            AppIdentifier id = new AppIdentifier(identifier, getRegion(),
                                                 getProduct());
            identifiers.add(id);
        }

    }

    /**
     * Reads the first token's comma fields: package key, formula, a "y" flag and promo; the flag
     * and promo are read only when there are more than three fields. Any exception, such as a
     * non-numeric promo or a missing formula field, is logged and ends the method, keeping the
     * fields set before it.
     */
    private void parseInfo(String[] tokens) {
        try {
            List<String> vitals = AppDefinition.splitFields(tokens[0], ',');
            applyPackageName(vitals.get(0));

            if (vitals.size() > 3) {
                if (vitals.get(2).equalsIgnoreCase("y")) {
                    yesFlag = true;

                }
                promo = vitals.get(3);
                buildConfigValuesFile();
            }
            if (!StringUtils.isEmpty(promo)) {
                AppConfigDataSource adapter = new AppConfigDataSource();
                // needToParseConfigFile receives the id and the promo as a number, and its answer
                // becomes the ready flag.
                ready = adapter.needToParseConfigFile(getId(), Double.parseDouble(promo));
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations,
                                             "Need to parse Config file :" + ready);
            }

            // Read last, so a line with only the package field fails here after the key parts are
            // already set.
            formula = vitals.get(1);
        }
        catch (Exception e) {
            Services.fileOptions.logError(1, "Error Setting Application Info", e);
        }

    }

    /**
     * A name ending in ".device" (the last dot exactly seven characters from the end) is kept as
     * the package and stripped for the key; any other name becomes the key and gets ".device"
     * appended for the package. Example: "A+R+P+B.device" and "A+R+P+B" both give package
     * "A+R+P+B.device" and key "A+R+P+B".
     */
    private void applyPackageName(String pkg) {
        int index = pkg.lastIndexOf('.');
        boolean ndxFlag = (index > -1);
        int rangeLen = pkg.length() - index;
        boolean rangeFlag = (rangeLen == 7);
        boolean check = ndxFlag && rangeFlag
                && pkg.substring(index).equalsIgnoreCase(".device");

        if (check) {
            packageName = pkg;
            pkg = pkg.substring(0, index);

        }
        else {
            packageName = pkg.concat(".device");
        }
        // Setting key here means getKey returns this value rather than rebuilding it from the
        // parts below.
        this.key = pkg;
        // Five slots receive the key's '+' parts in order as id, region, product, brand and sku.
        String[] tokens = new String[5];
        StringUtils.splitIntoArray(this.key, '+', tokens);
        this.id = tokens[0];
        this.region = tokens[1];
        this.product = tokens[2];
        this.brand = tokens[3];
        this.sku = tokens[4];

    }

    /**
     * Names the file as id, '+', promo and ".configvalues"; id "A" and promo "3" give
     * "A+3.configvalues".
     */
    private void buildConfigValuesFile() {
        StringBuilder formatFileName = new StringBuilder(id);
        formatFileName.append('+').append(promo).append(".configvalues");
        this.configValuesFile = formatFileName.toString();
    }

    /**
     * @param packageName the packageName to set
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the Key
     */
    public String getKey() {

        // Built only while key is null and id, region, product and brand are non-null; the result
        // is cached, so a later setBrand does not change it. The sku is appended only when
        // non-empty: id "A", region "R", product "P", brand "B" and sku "" give "A+R+P+B".
        if ((this.key == null) && (this.id != null) &&
            (this.region != null) && (this.product != null) &&
            (this.brand != null)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.id);
            sb.append('+');
            sb.append(this.region);
            sb.append('+');
            sb.append(this.product);
            sb.append('+');
            sb.append(this.brand);
            if ((this.sku != null) && (sku.length() > 0)) {
                sb.append('+');
                sb.append(this.sku);
            }
            this.key = sb.toString();
        }
        return this.key;
    }

    /**
     * @param brand the brand to set
     */
    public void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        int result = (id == null) ? 0 : id.hashCode();
        result = 31 * result + ((region == null) ? 0 : region.hashCode());
        result = 31 * result + ((product == null) ? 0 : product.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (obj instanceof AppInfo) == false) {
            return false;
        }

        AppInfo otherInfo = (AppInfo) obj;

        // Brand, sku and all other fields are ignored, so two entries that differ only in brand
        // are equal.
        if (otherInfo.id.equals(this.id) &&
            otherInfo.getRegion().equals(this.region) &&
            otherInfo.getProduct().equals(this.product)) {
            return true;
        }

        return false;
    }

    /**
     * @return the Promo
     */
    public String getPromo() {
        return this.promo;
    }

    /**
     * @return the Subtitle
     */
    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * @return the DisplayName
     */
    public String getDisplayName() {
        // When no display name is set, evaluates the formula against the app repository and stores
        // the result as the display name.
        if ((displayName == null) || (displayName.length() == 0)) {
            if ((formula != null) && (formula.length() > 0)) {
                displayName =
                        FormulaParser.evaluateText(AppMain.appRepository, formula);
            }
        }
        return displayName;
    }

    /**
     * @return the Product
     */
    public String getProduct() {
        return this.product;
    }

    /**
     * @return the Package
     */
    public String getPackage() {
        return this.packageName;
    }

    /**
     * @return the Title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @return the Id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the ClientId
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * @return the Region
     */
    public String getRegion() {
        return this.region;
    }

    /**
     * @return the Brand
     */
    public String getBrand() {
        return this.brand;
    }

    /**
     * @return the Sku
     */
    public String getSku() {
        return sku;
    }

    public boolean isLocked() {

        // Locked only when disabled, hidden and not ready at once; any one of these flags being
        // true unlocks it.
        return (!enabled && !visible && !ready);
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return the ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Keeps the property key so serialize can write it back, and resolves the displayed title
     * through the repository.
     */
    private void loadTitle(String[] tokens) {
        this.titleKey = tokens[1];
        this.title = AppMain.appRepository.getPropertyText(tokens[1], false);
    }

    private void loadFrom(String line) {

        // Each of the three '\020' parts is optional, and the title and identifier parts are
        // skipped when empty.
        String[] tokens = StringUtils.splitByChar(line, '\020');

        if (tokens.length > 0) {
            parseInfo(tokens);
        }

        if (tokens.length > 1) {
            if (!StringUtils.isEmpty(tokens[1])) {
                loadTitle(tokens);
            }
        }

        if (tokens.length > 2) {
            if (!StringUtils.isEmpty(tokens[2])) {
                loadIdentifiers(tokens);
            }
        }

    }

    /**
     * @return the identifiers
     */
    public ArrayList<AppIdentifier> getIdentifiers() {
        return identifiers;
    }

    /**
     * @param ready the ready to set
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * @return the settings
     */
    public Map<String, String> getSettings() {
        return settings;
    }

    /**
     * @return the yesFlag
     */
    public boolean isYesFlag() {
        return yesFlag;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param prefix the prefix to search items for
     */
    public AppIdentifier findIdentifier(String prefix) {
        // Returns the first identifier whose prefix matches, or null when identifiers were never
        // loaded, the prefix is null or nothing matches.
        if ((identifiers != null) && (prefix != null)) {
            for (AppIdentifier item : identifiers) {
                if (item.getPrefix().equals(prefix)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * @param promo the Promo to set
     */
    public void setPromo(String promo) {
        this.promo = promo;
    }

    /**
     * The output has the key, then ',' and the formula, then '\020' and the title (its key when
     * loaded from a line). Key "A+R+P+B",
     * formula "F" and title "T" give "A+R+P+B,F\020T".
     */
    public String serialize() {
        // Only the key, formula and title are written; promo, identifiers and flags are not, so a
        // reloaded line lacks them. With an empty formula and title "T" the output is
        // "A+R+P+B,\020T".
        StringBuffer buff = new StringBuffer();
        buff.append(getKey());

        if (!StringUtils.isEmpty(this.formula) ||
            !StringUtils.isEmpty(this.title)) {
            buff.append(',');

            if (!StringUtils.isEmpty(this.formula)) {
                buff.append(this.formula);
            }

            if (!StringUtils.isEmpty(this.title)) {
                buff.append('\020');
                buff.append(this.titleKey != null ? this.titleKey : this.title);
            }
        }

        return buff.toString();
    }

    /**
     * @param clientId the ClientId to set
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the configValuesFile
     */
    public String getConfigValuesFile() {
        // Built once while still empty and cached; with promo unset, id "A" gives
        // "A+.configvalues", and a later setPromo does not change it.
        if (StringUtils.isEmpty(configValuesFile)) {
            buildConfigValuesFile();
        }
        return configValuesFile;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Id of the notification message that launched this app, if any.
     */
    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    // Set from the files found on the device (FileStorage.loadStaleState): an app is stale until
    // its .device file is found, its configuration until its .configvalues file is.
    private boolean stale = true;
    private boolean configStale = true;
    private boolean pending = false;

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public void setConfigStale(boolean configStale) {
        this.configStale = configStale;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Returns the version set through setVersion, not any AppIdentifier's version.
     */
    public String getEdition() {
        return version;
    }

    /**
     * Field initializers, including stale and configStale declared above, run before loadFrom, so
     * parsing starts from the defaults.
     */
    public AppInfo(String serializedValue) {
        loadFrom(serializedValue);
    }

    public void setDeviceFile(String deviceFile) {
        this.deviceFile = deviceFile;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Brand and sku keep their empty defaults and key stays null, so getKey builds "A+R+P+" for id
     * "A", region "R" and product "P"; detail becomes the subtitle.
     */
    public AppInfo(String id, String region, String product, String detail) {
        this.id = id;
        this.region = region;
        this.product = product;
        this.subtitle = detail;

    }
}
