/*
 * Maps transition names and an in/out direction to a TransitionType, then maps that type to
 * animator or view-animation resources. Unknown names and unmapped types fall back to the default
 * transition resources.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brinetia.mobileclient.honeywell.R;

public class TransitionHelper {
    public enum TransitionType {
        Default,
        SlideInLeft,
        SlideOutLeft,
        SlideInRight,
        SlideOutRight,
        FadeIn,
        FadeOut
    }

    public enum Direction {In, Out}

    public static TransitionType transitionFor(String transitionName, Direction direction) {
        // transitionName must be non-null, because equals is called on it directly.
        if (transitionName.equals("sldRight")) {
            if (direction == Direction.In) {
                return TransitionType.SlideInRight;
            } else {
                return TransitionType.SlideOutRight;
            }
        } else if (transitionName.equals("sldLeft")) {
            if (direction == Direction.In) {
                return TransitionType.SlideInLeft;
            } else {
                return TransitionType.SlideOutLeft;
            }
        } else if (transitionName.equals("fadeIn") || transitionName.equals("fadeOut") || transitionName.equals("fade")) {
            return direction == Direction.In ? TransitionType.FadeIn : TransitionType.FadeOut;
        } else {
            return TransitionType.Default;
        }
    }

    /**
     * Only the fade-in and slide-in types have their own animators here; FadeOut, SlideOutLeft and
     * SlideOutRight fall through to the default wire transition.
     */
    public static int getAnimatorResource(TransitionType type) {
        switch (type) {
            case FadeIn:
                return R.animator.fade_in;
            case SlideInLeft:
                return R.animator.slide_in_left;
            case SlideInRight:
                return R.animator.slide_in_right;
            case Default:
            default:
                return R.animator.default_wire_transition;
        }
    }

    /**
     * Unlike getAnimatorResource, this covers every out type as well, so each TransitionType gets
     * its own anim resource.
     */
    public static int getAnimResource(TransitionType type) {
        switch (type) {
            case FadeIn:
                return R.anim.fade_in;
            case FadeOut:
                return R.anim.fade_out;
            case SlideInLeft:
                return R.anim.slide_in_left;
            case SlideOutLeft:
                return R.anim.slide_out_left;
            case SlideInRight:
                return R.anim.slide_in_right;
            case SlideOutRight:
                return R.anim.slide_out_right;
            case Default:
            default:
                return R.anim.default_transition;
        }
    }

    public static Animation loadTransition(Context context, TransitionType type) {
        // Inflates a new Animation on each call, so callers do not share animation state.
        return AnimationUtils.loadAnimation(context, getAnimResource(type));
    }
}
