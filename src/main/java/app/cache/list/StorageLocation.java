/*
 * Lists four storage locations; the shown code passes only OTHER to FileStorage.getFullPath.
 */
package app.cache.list;

public enum StorageLocation
{
    LOCAL, 
    REPOSITORY, 
    DATABASE, 
    OTHER;
}
