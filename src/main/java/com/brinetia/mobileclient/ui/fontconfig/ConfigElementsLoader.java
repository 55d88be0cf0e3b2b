/*
 * Turns a block of global config text into stored settings. The text is split into CRLF-separated
 * lines. If the first line reads DT, a colon and a value, that value is saved as the global
 * elements version. Each later non-empty line is split on commas and handed to one
 * ConfigItemParser under the app name *GlobalElements, together with the given version number and
 * the config store's promo level. After all lines are done, removeApp is called on that same
 * parser for *GlobalElements, and the ProfileCacheBase hooks loadLines and initState do nothing.
 */
package com.brinetia.mobileclient.ui.fontconfig;

import app.cache.list.ProfileCacheBase;
import app.comm.status.MessageType2;
import app.engine.AppDefinition;
import app.login.ClientSession;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;
import com.brinetia.mobileclient.ui.appconfig.storage.ConfigItemParser;

import java.util.ArrayList;

public class ConfigElementsLoader extends ProfileCacheBase {

    /**
     * Colon separator used by parseConfigElements to split the first, version-bearing line.
     */
    String separator = Character.toString(':');
    public ConfigElementsLoader(ClientSession clientSession){
        super("configelements.dat",MessageType2.GetRolesFileDateTime, false,MessageType2.GetGlobalConfigElements,true,clientSession);
        String separator = Character.toString(',');
    }

    public void parseConfigElements(String configElementVal,double versionNumVal){
        int i;
        ConfigItemParser itemParser = new ConfigItemParser();
        if(configElementVal != null){
            // Only CRLF pairs split lines. Text that uses bare LF stays one line and is treated as
            // the version line.
            String[] lines = configElementVal. split("\r\n");
            if(lines.length > 0 || lines != null){
                for(i = 0; i < lines.length; i++){
                    if(lines[i].length() > 0){
                        decryptLines(lines);
                        String thisLine = lines[i].toString();
                        // i counts every line, empty ones included. So if the first line is empty,
                        // no version is saved and the line at index 1 is parsed as a config item.
                        if(i == 0){//Save data to global datastore
                            String[] elements = thisLine.split(separator);

                            // Example: "DT:42" splits into ["DT","42"] and saves "42". A first
                            // line with no colon, or with another leading word, saves nothing.
                            if(elements.length > 1 && elements[0].equals("DT")){
                                String version = elements[1];
                                AppConfigDataSource appConfigDataSource = new AppConfigDataSource();
                                appConfigDataSource.saveGlobalElementsVersion(version);
                            }
                        }else{
                            ArrayList<String> parsedFields = null;
                            try {
                                //Parse each line with comma separation into an arrayList
                                parsedFields = AppDefinition.splitFields(thisLine, ',');
                            } catch (Exception ex) {
                                // A line that fails to split still reaches the parser, as an empty
                                // field list.
                                parsedFields = new ArrayList<>();
                            }

                            itemParser.parseConfigItem(parsedFields, "*GlobalElements", null, versionNumVal, AppMain.appRepository.configStore.getPromoLevel());
                        }
                    }
                }
                itemParser.removeApp("*GlobalElements");
            }
        }
    }

    @Override
    protected void loadLines(String[] lines) {

    }

    @Override
    protected void initState() {

    }
}
