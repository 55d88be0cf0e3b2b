/*
 * Plain holder for one organisational unit's identifier, defaulting to empty.
 */
package app.cache.list;

public class OrgUnit {
    public String orgUnitId;

    public OrgUnit() {
        orgUnitId = "";
    }
}
