/*
 * Shows a parsed Platform tree in an ExpandableListView: one group row for the root and one child
 * row for each direct child, each with a checkbox. Checking any box makes it the only checked
 * item. The shared listener clears the flag on the root and every child, sets it on the tagged
 * item, then unchecks the other visible boxes. Rows read the checked flag back from the model when
 * drawn, so the choice survives view recycling. setListView enables auto-expansion and clearing of
 * the other boxes, and setPendingName preselects a row by name when its view is first created.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;

public class PlatformAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater; 
    private Platform platform;
    private ExpandableListView listView = null;
    private String pendingName = "";
    
    /**
     * Tags are "0" for the group box and "0:n" for child n, and the index after the colon picks
     * the child. Exceptions from a missing tag or bad index are caught and ignored.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				String tag = (String) buttonView.getTag();
				// The model keeps the one checked platform, so a row drawn again shows it
				Platform[] children = platform.getChildren();
				if (isChecked) {
					// Clearing every flag first keeps at most one of the root and its children
					// checked in the model.
					platform.setChecked(false);
					for (Platform child : children) child.setChecked(false);
				}
				(tag.indexOf(':') < 0 ? platform : children[Integer.parseInt(tag.substring(tag.indexOf(':') + 1))]).setChecked(isChecked);
			} catch (Exception ex) {
			}
			// Unchecking the other boxes fires this listener again with isChecked false, which
			// only clears those boxes' own items.
			if (isChecked) {
				try {
					String tag = (String) buttonView.getTag();
					// If we're checked, uncheck others
					uncheckOthers(tag);
				} catch (Exception ex) {
				}
			}
		}
    };
    
    /**
     * Walks only the row views currently attached to the list and expects each row's checkbox to
     * be its third child view. The box tagged myTag is left as it is.
     */
    private void uncheckOthers(String myTag) {
    	if (listView == null) return;
    	int count = listView.getChildCount();
		for (int i = 0; i < count; ++i) {
			ViewGroup childView = (ViewGroup) listView.getChildAt(i);
			if (childView.getChildCount() > 2) {
				View possCheck = childView.getChildAt(2);
				if (possCheck instanceof CheckBox) {
					CheckBox cb = (CheckBox) possCheck;
					String cbTag = (String) cb.getTag();
					if (cbTag != null && !cbTag.equals(myTag)) {
						cb.setChecked(false);
					}
				}
			}
		}
    }

    public PlatformAdapter(Context mainContext, Platform platform) {
        Log.d("PlatformAdapter", "PlatformAdapter: is called");
        this.platform = platform;
        inflater = LayoutInflater.from(mainContext);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (platform != null && groupPosition == 0) {
	        Platform[] children = platform.getChildren();
	        if (childPosition < children.length) {
	        	return children[childPosition];
	        }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs group and child into one id, so group 0, child 5 gives 5. Ids stay distinct while
        // a group has fewer than 1024 children.
        return groupPosition * 1024 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        boolean isNewView = false;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.child_row, parent, false);
        	isNewView = true;
        }
        Platform platform = (Platform)getChild(groupPosition,childPosition);
        TextView text = (TextView) convertView.findViewById(R.id.platformId);
        if (text != null) {
        	text.setText(platform.getName());
        }
        TextView desc = (TextView) convertView.findViewById(R.id.platformDesc);
        if (desc != null) {
        	desc.setText(platform.getDescription());
        }
        // The tag is set before the state is restored because a recycled view already has the
        // listener, and setChecked may fire it. The fresh tag makes the listener act on this row's
        // own item.
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.check1);
        if (cb != null) {
        	cb.setTag(groupPosition + ":" + childPosition);
        	cb.setChecked(platform.isChecked());
        	if (isNewView) {
	        	cb.setOnCheckedChangeListener(checkListener);
	        	// A name match checks the box and the model together, then clears pendingName so
	        	// the preselection happens at most once.
	        	if (pendingName != null && pendingName.length() > 0 && pendingName.equals(platform.getName())) {
	        		cb.setChecked(true);
	        		platform.setChecked(true);
	        		pendingName = "";
	        	}
        	}
        }
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (platform != null && groupPosition == 0) {
	        Platform[] children = platform.getChildren();
	        if (children != null) return children.length;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	if (groupPosition == 0) return platform;
    	return null;
    }

    @Override
    public int getGroupCount() {
        return platform != null ? 1 : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition * 1024;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        boolean isNewView = false;
        if (convertView == null) {
        	// The group row uses the same child_row layout, so uncheckOthers finds its checkbox in
        	// the same position as in child rows.
        	convertView = inflater.inflate(R.layout.child_row, parent, false);
        	isNewView = true;
        }
        Platform platform = (Platform)getGroup(groupPosition);
        TextView name = (TextView) convertView.findViewById(R.id.platformId);
        TextView desc = (TextView) convertView.findViewById(R.id.platformDesc);
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.check1);
        if (platform != null) {
	        if (name != null) name.setText(platform.getName());
	        if (desc != null) desc.setText(platform.getDescription());
	        if (cb != null) {
	        	cb.setTag(String.valueOf(groupPosition));
	        	cb.setChecked(platform.isChecked());
	        	if (isNewView) {
	        		// Expanding the single group when its view is first created shows the children
	        		// without a tap. Failures are printed and ignored.
	        		if (listView != null) {
	        			try {
	        				listView.expandGroup(groupPosition);
	        			} catch (Exception ex) {
	        				System.out.println(ex.getMessage());
	        			}
	        		}
		        	cb.setOnCheckedChangeListener(checkListener);
		        	if (pendingName != null && pendingName.length() > 0 && pendingName.equals(platform.getName())) {
		        		cb.setChecked(true);
		        		platform.setChecked(true);
		        		pendingName = "";
		        	}
	        	}
	        }       
        }
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    public void setListView(ExpandableListView listView) {
    	this.listView = listView;
    }
    
    public void setPendingName(String pName) {
    	this.pendingName = pName;
    }
    
    @Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	    return true;
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
	}
}
