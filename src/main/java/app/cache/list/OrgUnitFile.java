/*
 * Loads the locally cached org unit file into a map of OrgUnit objects keyed by their id. The
 * constructor hands the file name and two message types to ProfileCacheBase. initState creates or
 * empties the map. loadLines then decrypts the lines, takes a content value from a "DT:" header on
 * the first line, and parses each later "OrgUnit" line. initState must run before loadLines,
 * because loadLines writes into the map without checking it for null.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.login.ClientSession;
import app.util.StringUtils;

import java.util.Hashtable;

public final class OrgUnitFile extends ProfileCacheBase {

    private Hashtable<String, OrgUnit> orgUnits;

    public OrgUnitFile(ClientSession session) {
        super("OrgUnit.dat",
                MessageType2.GetOrgUnitFileDateTime, 
                false, 
                MessageType2.GetOrgUnitFile, 
                true, 
                session);
    }
    
    /**
     * Builds one CacheRecord per field from index 2 onward; index 0 is the "OrgUnit" tag and index
     * 1 the id. Each field is a ';' list of "key:value" pairs, and the "env" value becomes both
     * the record value and its map key.
     */
    private static Hashtable<String, CacheRecord> parseConfigs(String[] profileConfig) {
        Hashtable<String, CacheRecord> htConfigs = new Hashtable<String, CacheRecord>();

        int l = profileConfig.length;
        String[] pair = new String[2];
        for (int i = 2; i < l; i++) {
            String[] configStrList = StringUtils.splitByChar(profileConfig[i], ';');
            String val;
            CacheRecord cr = new CacheRecord();
            for (int j = 0; j < configStrList.length; j++) {
                // Pairs that do not split into exactly two parts are skipped.
                if (StringUtils.splitIntoArray(configStrList[j], ':',pair)!= pair.length) continue;
                if ("env".equals(pair[0])) {
                    cr.value = pair[1];
                } else if ("payRecip".equals(pair[0])) { 
                    val = pair[1];
                } else if ("apiUName".equals(pair[0])) {
                    val = pair[1];
                } else if ("apiPass".equals(pair[0])) {
                    val = pair[1];
                } else if ("apiSign".equals(pair[0])) {
                    val = pair[1];
                } else if ("payMeth".equals(pair[0])) {
                    val = pair[1];
                } else if ("gatewaymode".equals(pair[0])){
                    val = pair[1];
                }
            }

            // A later field with the same env value replaces the earlier record.
            htConfigs.put(cr.value, cr);
        }
        return htConfigs;
    }

    private static OrgUnit parseOrgUnit(String[] strOrgUnit) {
        // For example, the line "OrgUnit,id:42,env:a" arrives as ["OrgUnit","id:42","env:a"], so d
        // becomes ["id","42"].
        String[] d = strOrgUnit.length > 1 ? StringUtils.splitByChar(strOrgUnit[1],':') : new String[0];

        OrgUnit orgUnit;
        // A missing or malformed id field yields null, which loadLines skips.
        if (d.length >= 2 && "id".equals(d[0])) {
            orgUnit = new OrgUnit();
            orgUnit.orgUnitId = d[1];
            parseConfigs(strOrgUnit);

        } else {
            orgUnit = null;
        }
        return orgUnit;
    }

    @Override
    protected void loadLines(String[] data) {
        decryptLines(data);

        if (data.length > 0) {

            // The header is '~' separated, and only its first segment is checked for the form
            // "DT:value".
            String[] dtarray = StringUtils.splitByChar(data[0], '~');
            String[] dt2 = new String[2];

            if (dtarray.length > 0
                    && (StringUtils.splitIntoArray(dtarray[0], ':', dt2 ) == dt2.length )
                    && "DT".equals(dt2[0])) {
                setContent( dt2[1]  );
            }

            for (int i = 1; i < data.length; i++) {
                String[] list = StringUtils.splitByChar(data[i], ',');
                if (list.length > 0 && "OrgUnit".equals(list[0])) {
                    OrgUnit orgUnit = parseOrgUnit(list);
                    if (orgUnit != null) {
                        // Duplicate ids keep the last line read.
                        orgUnits.put(orgUnit.orgUnitId, orgUnit);
                    }
                }
            }
        }
    }

    @Override
    protected void initState() {
        // Reuses the existing map on reload so that the instance stays the same.
        if (orgUnits == null) {
            orgUnits = new Hashtable<String, OrgUnit>();
        } else {
            orgUnits.clear();
        }
    }
}
