/*
 * Hosts a VideoPlayerFragment inside the container and exposes its state as properties.
 * applyAttributes registers the properties, runs the base registration and then calls
 * createPlayer. createPlayer reads developerkey, videoid, enablefullscreen and the optional action
 * names into a new fragment and commits it with no view container; applyLayout then moves the
 * fragment's view into this container. Lifecycle calls are forwarded to the fragment, and all of
 * them except onCreate and onDestroy create it first if it is missing. applyType turns a type
 * attribute of play, pause, fullscreen or exitfullscreen into player calls or a fullscreen
 * property change.
 */
package com.obsavio.android.container;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;

import java.util.Map;

public class VideoContainer extends Container implements ContainerLifecycle {
    private VideoPlayerFragment player;
    /**
     * Typed as Object, but equals on this String constant still matches the type string
     * exitfullscreen.
     */
    private static final Object EXIT_FULLSCREEN_ACTION = "exitfullscreen";

    public VideoContainer(Context context) {
        super(context);
    }

    private void createPlayer() {
    	final FragmentManager fragmentManager = WireFragment.getCurrentActivity().getFragmentManager();
    	final FragmentTransaction transaction = fragmentManager.beginTransaction();

    	player = VideoPlayerFragment.newInstance(this,
                propertyManager.getString("developerkey"),
                propertyManager.getString("videoid"),
                propertyManager.getBoolean("enablefullscreen"));

    	// Each action name is set only when its attribute exists; otherwise the player's setter is
    	// not called.
    	if (getAttributeManager().hasAttribute("onplay")) {
    		player.setOnPlayAction(propertyManager.getString("onplay"));
    	}

    	if (getAttributeManager().hasAttribute("onpause")) {
    		player.setOnPauseAction(propertyManager.getString("onpause"));
    	}

    	if (getAttributeManager().hasAttribute("onfinish")) {
    		player.setOnFinishAction(propertyManager.getString("onfinish"));
    	}

    	// Container id 0 adds the fragment without placing it in a view container; applyLayout
    	// attaches its view by hand.
    	transaction.add(0, player);
    	// commit schedules the transaction rather than executing it immediately.
    	transaction.commit();
    }

    /**
     * Forwards the lifecycle events to the player fragment.
     */

    @Override
    public void onDestroy() {
    	player.onDestroy();
    }

    @Override
    public void onResume() {
        prepareLifecycleEvent();
    	player.onResume();
    }

    @Override
    public void onStart() {
    	prepareLifecycleEvent();
    	player.onStart();
    }

    @Override
    public void applyAttributes() {
    	// Before createPlayer runs, the id is only stored and later passed to newInstance. After
    	// that, a change also loads the new video.
    	propertyManager.addProperty(new StringProperty("videoid", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                super.setValue(value);

                // The player is created after the properties are registered.
                if (player != null) {
                    player.loadVideo(value);
                }
            }
        });

    	propertyManager.addProperty(new StringProperty("developerkey", Property.Access.ReadOnly, AppSettings.getDeveloperKey()));

        propertyManager.addProperty(new BooleanProperty("enablefullscreen", Property.Access.ReadOnly, true));

        // The value is stored even when there is no player yet.
        propertyManager.addProperty(new BooleanProperty("fullscreen", Property.Access.ReadWrite) {
            @Override
            public void setValue(Boolean value) {
                if (player != null) {
                    player.setFullscreen(value);
                }

                super.setValue(value);
            }
        });

    	propertyManager.addProperty(new BooleanProperty("playing", Property.Access.ReadWrite) {
			@Override
			public void setValue(Boolean value) {
				// With no player the request is dropped and nothing is stored. Otherwise, playback
				// is only started or paused when the state actually changes.
				if (player == null) {
					return;
				}

				if (value) {
					if (!player.isPlaying()) {
						player.startPlayback();
					}
				} else {
					if (player.isPlaying()) {
						player.pausePlayback();
					}
				}

				super.setValue(value);
			}

			@Override
			public Boolean getValue() {
				// While the player exists, the value is read live from it, so a pause made in the
				// player's own controls shows up. Without a player, the last stored value is
				// returned.
				if (player != null) {
					value = player.isPlaying();
				}
				return value;
			}
		});

    	propertyManager.addProperty(new StringProperty("onplay", Property.Access.ReadOnly));
    	propertyManager.addProperty(new StringProperty("onpause", Property.Access.ReadOnly));
    	propertyManager.addProperty(new StringProperty("onfinish", Property.Access.ReadOnly));

    	// Base registration runs after these properties are added and before createPlayer, which
    	// reads them.
    	super.applyAttributes();

    	this.createPlayer();
    }

    @Override
    public void applyLayout() {
        super.applyLayout();

    	final View view = player.getView();

    	view.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    	// The view is added only when it is not already a child here. It is first detached from
    	// any other parent, because addView throws for a view that has one.
    	if (view.getParent() != this) {
    		if (view.getParent() != null) {
    			((ViewGroup)view.getParent()).removeView(view);
    		}

    		this.addView(view);
    	}

    	this.setLayoutBuilt(true);
    }

    @Override
    public void onPause() {
    	prepareLifecycleEvent();
    	player.onPause();
    }

    @Override
    public void onStop() {
    	prepareLifecycleEvent();
    	player.onStop();
    }

    @Override
    public void setEnabled(boolean aEnabled) {
    	// The enabled state also shows or hides the player controls when a player exists.
    	if (player != null) {
    		player.setControlsVisible(aEnabled);
    	}

    	super.setEnabled(aEnabled);
    }

    @Override
    public void applyType(AttributeManager attributeManager) {
    	final String videoType = attributeManager.getString("type", this);

		if ("play".equals(videoType)) {
			if (player != null) {
				player.startPlayback();
			}
		}
		else if ("pause".equals(videoType)) {
			if (player != null) {
				player.pausePlayback();
			}
		}
		else if ("fullscreen".equals(videoType)) {
			// Goes through the fullscreen property so that the stored value and the player stay in
			// step.
			propertyManager.setValue("fullscreen", true);
		}
		else if (EXIT_FULLSCREEN_ACTION.equals(videoType)) {
			propertyManager.setValue("fullscreen", false);
		}
    }

	@Override
	public void applyAttributes(Map<String, String> attrs) {
		// Only videoid is taken from the map; all other keys are ignored.
		if (attrs.containsKey("videoid")) {
			this.accept("videoid", attrs.get("videoid"));
		}
	}

	/**
	 * Forwarded to the player's onCreate. Assumes applyAttributes has already created the player.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    player.onCreate(savedInstanceState);
	}

	/**
	 * The player fragment exists before a lifecycle event is forwarded to it.
	 */
	private void prepareLifecycleEvent() {
	    if (player == null)
	        createPlayer();
	}
}
