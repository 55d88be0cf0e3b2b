/*
 * Finds the current version of an app among the apps the logger reports as visible. The list is
 * sorted by name and, when both region and product are non-empty, narrowed to entries with exactly
 * that region and product; the match is then made by id.
 */
package com.brinetia.mobileclient.notifications;

import app.engine.AppInfo;
import app.util.Services;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageLookup {
	
	/**
	 * Scans the whole list, so if several entries share the id the last one wins; returns null
	 * when none matches.
	 */
	public AppInfo findMatch(AppInfo existingInfo) {
		ArrayList<AppInfo> list = findApps(existingInfo.getRegion(), existingInfo.getProduct());
		AppInfo currentInfo = null;
		for (AppInfo inapp : list) {
			if (inapp.getId().equals(existingInfo.getId())) {
				currentInfo = inapp;
			}
		}
		return currentInfo;
	}
	
	private ArrayList<AppInfo> findApps(String region, String product) {
		List lapplist = Services.logger.getVisibleApps();
        // Sorts in place the list obtained from the logger, so both returned lists follow
        // NAME_COMPARATOR order.
        Collections.sort(lapplist, AppInfo.NAME_COMPARATOR);
        // If either value is empty, no filtering is done and every visible app is returned.
        if (StringUtils.isEmpty(region) || StringUtils.isEmpty(product)) {
            return new ArrayList<AppInfo>(lapplist);
        } else {
            ArrayList<AppInfo> alist = new ArrayList<AppInfo>();
            for (int i = 0; i < lapplist.size(); i++) {
            	AppInfo ai = (AppInfo) lapplist.get(i);
                // Exact, case-sensitive matches on both fields are required.
                if (ai.getRegion().equals(region) && ai.getProduct().equals(product)) {
                    alist.add(ai);
                }
            }
            return alist;
        }
	}
	
}
