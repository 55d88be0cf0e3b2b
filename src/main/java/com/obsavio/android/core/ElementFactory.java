/*
 * Turns parsed markup tags into runtime objects: action tags become Action subclasses and view
 * tags become Container subclasses, each chosen by a case-insensitive match against a fixed set of
 * names. An action is built from its ActionManager, parent action and raw attribute map, then
 * given the tag name as its type and registered for triggers before it is returned. A container is
 * created on the activity held in WireFragment.currentActivity, bound to this factory's RootView
 * and given an AttributeManager, and its attribute values are resolved against the root view's
 * property manager and the supplied vars. A tag name outside the set throws WireParseException on
 * both paths, after the same message is logged.
 */
package com.obsavio.android.core;

import android.app.Activity;

import com.obsavio.android.WireFragment;
import com.obsavio.android.action.Action;
import com.obsavio.android.action.ActionManager;
import com.obsavio.android.action.AlertAction;
import com.obsavio.android.action.AlphaAction;
import com.obsavio.android.action.AnalyticsAction;
import com.obsavio.android.action.AssignAction;
import com.obsavio.android.action.CaptureAction;
import com.obsavio.android.action.CreateAction;
import com.obsavio.android.action.DeleteAction;
import com.obsavio.android.action.DownloadAction;
import com.obsavio.android.action.ElseAction;
import com.obsavio.android.action.EmailAction;
import com.obsavio.android.action.FadeInAction;
import com.obsavio.android.action.IfConditionalAction;
import com.obsavio.android.action.KeyboardAction;
import com.obsavio.android.action.LaunchAction;
import com.obsavio.android.action.LoadAction;
import com.obsavio.android.action.LogAction;
import com.obsavio.android.action.LogMetricAction;
import com.obsavio.android.action.LoopAction;
import com.obsavio.android.action.PlayAction;
import com.obsavio.android.action.PlayStripAction;
import com.obsavio.android.action.PurchaseAction;
import com.obsavio.android.action.PushNotificationAction;
import com.obsavio.android.action.ReplaceAction;
import com.obsavio.android.action.RestoreAction;
import com.obsavio.android.action.RotateAction;
import com.obsavio.android.action.ScaleAction;
import com.obsavio.android.action.ScrollAction;
import com.obsavio.android.action.SetAction;
import com.obsavio.android.action.SoundAction;
import com.obsavio.android.action.SubscribeAction;
import com.obsavio.android.action.SyncAction;
import com.obsavio.android.action.TerminateAction;
import com.obsavio.android.action.TranslateAction;
import com.obsavio.android.action.UnloadAction;
import com.obsavio.android.action.VideoControlAction;
import com.obsavio.android.action.ClearAppDataAction;
import com.obsavio.android.container.BookContainer;
import com.obsavio.android.container.ChartContainer;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.DashboardContainer;
import com.obsavio.android.container.DataListContainer;
import com.obsavio.android.container.DateTimeView;
import com.obsavio.android.container.DropDown;
import com.obsavio.android.container.ImageStrip;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.IncludeException;
import com.obsavio.android.container.Pager;
import com.obsavio.android.container.ProgressBarContainer;
import com.obsavio.android.container.RichTextView;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.ScratchView;
import com.obsavio.android.container.SimpleTextContainer;
import com.obsavio.android.container.SpinnerContainer;
import com.obsavio.android.container.StyledPanel;
import com.obsavio.android.container.TableView;
import com.obsavio.android.container.TextField;
import com.obsavio.android.container.VideoContainer;
import com.obsavio.android.container.VideoViewContainer;
import com.obsavio.android.container.WebContainer;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.container.ad.AdContainer;
import com.obsavio.android.container.camera.CameraContainer;
import com.obsavio.android.container.collection.CollectionContainer;
import com.obsavio.android.container.map.GoogleMapView;
import com.obsavio.android.container.map.MapAnnotation;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.HttpRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ElementFactory
{
    /**
     * Root view that every container built here is attached to, and the source of the property
     * manager used to resolve attributes; it is fixed for the factory's lifetime.
     */
    private final RootView rootView;
    
    private Properties props = new Properties();

    /**
     * The controller passed here becomes the root of every container this factory builds, so one
     * factory serves one root view.
     */
    public ElementFactory(RootView controller)
    {
        this.rootView = controller;
    }
    
    /**
     * Picks the Action subclass through the chain of equalsIgnoreCase tests below. element stays
     * null when no branch matches, and that null is what raises the exception after the chain.
     * Every branch passes the same three arguments, so a new action type needs only one more
     * branch whose constructor has that shape.
     */
    private Action buildElement(ActionManager actionManager, Action parent, String qName, Map<String, String> atts)
            throws WireParseException
    {
        Action element = null;
        
        if ("action".equalsIgnoreCase(qName))
        {
            // Generic Action; "anim" below builds the same class, so the two tags differ only in
            // the type string set after the chain.
            element = new Action(actionManager, parent, atts);
        }
        else if ("anim".equalsIgnoreCase(qName))
        {
            element = new Action(actionManager, parent, atts);
        }
        else if ("alert".equalsIgnoreCase(qName))
        {
            element = new AlertAction(actionManager, parent, atts);
        }
        else if ("alpha".equalsIgnoreCase(qName))
        {
            element = new AlphaAction(actionManager, parent, atts);
        }
        else if ("assign".equalsIgnoreCase(qName))
        {
            element = new AssignAction(actionManager, parent, atts);
        }
        else if ("analytics".equalsIgnoreCase(qName))
        {
            element = new AnalyticsAction(actionManager, parent, atts);
        }
        else if ("capture".equalsIgnoreCase(qName))
        {
            element = new CaptureAction(actionManager, parent, atts);
        }
        else if ("create".equalsIgnoreCase(qName))
        {
            element = new CreateAction(actionManager, parent, atts);
        }
        else if ("delete".equalsIgnoreCase(qName))
        {
            element = new DeleteAction(actionManager, parent, atts);
        }
        else if ("download".equalsIgnoreCase(qName))
        {
            element = new DownloadAction(actionManager, parent, atts);
        }
        else if ("else".equalsIgnoreCase(qName))
        {
            element = new ElseAction(actionManager, parent, atts);
        }
        else if ("email".equalsIgnoreCase(qName))
        {
            element = new EmailAction(actionManager, parent, atts);
        }
        else if ("event".equalsIgnoreCase(qName))
        {
            // "event" yields a TerminateAction, so here the tag name and the class name do not
            // match.
            element = new TerminateAction(actionManager, parent, atts);
        }
        else if ("if".equalsIgnoreCase(qName))
        {
            element = new IfConditionalAction(actionManager, parent, atts);
        }
        else if ("keyboard".equalsIgnoreCase(qName))
        {
            element = new KeyboardAction(actionManager, parent, atts);
        }
        else if ("launch".equalsIgnoreCase(qName))
        {
            element = new LaunchAction(actionManager, parent, atts);
        }
        else if ("load".equalsIgnoreCase(qName))
        {
            element = new LoadAction(actionManager, parent, atts);
        }
        else if ("loop".equalsIgnoreCase(qName))
        {
            element = new LoopAction(actionManager, parent, atts);
        }
        else if ("log".equalsIgnoreCase(qName))
        {
            element = new LogAction(actionManager, parent, atts);
        }
        else if ("notification".equalsIgnoreCase(qName))
        {
            // "notification" maps to PushNotificationAction.
            element = new PushNotificationAction(actionManager, parent, atts);
        }
        else if ("play".equalsIgnoreCase(qName))
        {
            element = new PlayAction(actionManager, parent, atts);
        }
        else if ("playstrip".equalsIgnoreCase(qName))
        {
            element = new PlayStripAction(actionManager, parent, atts);
        }
        else if ("purchase".equalsIgnoreCase(qName))
        {
            element = new PurchaseAction(actionManager, parent, atts);
        }
        else if ("reveal".equalsIgnoreCase(qName))
        {
            // "reveal" maps to FadeInAction.
            element = new FadeInAction(actionManager, parent, atts);
        }
        else if ("replace".equalsIgnoreCase(qName))
        {
            element = new ReplaceAction(actionManager, parent, atts);
        }
        else if ("restore".equalsIgnoreCase(qName))
        {
            element = new RestoreAction(actionManager, parent, atts);
        }
        else if ("rotate".equalsIgnoreCase(qName))
        {
            element = new RotateAction(actionManager, parent, atts);
        }
        else if ("set".equalsIgnoreCase(qName))
        {
            element = new SetAction(actionManager, parent, atts);
        }
        else if ("scale".equalsIgnoreCase(qName))
        {
            element = new ScaleAction(actionManager, parent, atts);
        }
        else if ("scroll".equalsIgnoreCase(qName))
        {
            element = new ScrollAction(actionManager, parent, atts);
        }
        else if ("sound".equalsIgnoreCase(qName))
        {
            element = new SoundAction(actionManager, parent, atts);
        }
        else if ("subscribe".equalsIgnoreCase(qName))
        {
            element = new SubscribeAction(actionManager, parent, atts);
        }
        else if ("sync".equalsIgnoreCase(qName))
        {
            element = new SyncAction(actionManager, parent, atts);
        }
        else if ("translate".equalsIgnoreCase(qName))
            element = new TranslateAction(actionManager, parent, atts);
        else if ("unload".equalsIgnoreCase(qName))
        {
            element = new UnloadAction(actionManager, parent, atts);
        }
        else if ("vidcontrol".equalsIgnoreCase(qName))
        {
            // "vidcontrol" and "videocontrol" are aliases for the same VideoControlAction; setType
            // still records whichever spelling the markup used.
            element = new VideoControlAction(actionManager, parent, atts);
        }
        else if ("videocontrol".equalsIgnoreCase(qName))
        {
            element = new VideoControlAction(actionManager, parent, atts);
        }
        else if ("wipe".equalsIgnoreCase(qName))

        {
            // "wipe" maps to ClearAppDataAction.
            element = new ClearAppDataAction(actionManager, parent, atts);
        }
        else if ("logmetric".equalsIgnoreCase(qName))
        {
            element = new LogMetricAction(actionManager, parent, atts);
        }
        
        // element is null here only when no branch matched, for example for a tag "fade". The
        // message carries the raw tag, so both the log and the exception show what the markup
        // contained.
        if (null == element)
        {
            Logger2.error("ElementFactory", "Unrecognized tag name: " + qName);
            throw new WireParseException("Unrecognized tag name: " + qName);
        }
        
        // The type keeps the caller's spelling, not the lowercase form matched above: a tag
        // "Alert" builds an AlertAction whose type is "Alert".
        element.setType(qName);
        
        // Trigger registration is the last step and runs only once the element exists and has its
        // type; a constructor that throws leaves nothing registered.
        actionManager.addTriggers(element);
        
        return element;
    }
    
    /**
     * Builds the container for the tag and wires it to the root view, then resolves attributes in
     * two passes. Each raw value goes through the property manager with vars, and separately the
     * raw values go to ParamUtil.resolveParams, whose result becomes the container's attributes.
     */
    public Container buildContainer(String qName, Map<String, String> attributes, Map<String, String> vars)
            throws WireParseException
    {
        // The container is created first, so an unknown tag throws before any attribute work is
        // done.
        Container container = newContainer(qName);
        Map<String, String> attrMap = new HashMap<String, String>();
        // The root view and attribute manager must be set before the loop, because
        // resolveWithParams receives the container and the attribute manager is used right after
        // the loop.
        container.setRootView(rootView);
        container.setAttributeManager(new AttributeManager(rootView, container));
        
        // attributes must be non-null because its keys are iterated here. The loop writes back
        // into this map, so the caller's map ends up holding the resolved values.
        for(String key : attributes.keySet())
        {
            String attributeValue = attributes.get(key);
            try
            {
                // With vars null the value in attributes is left unchanged; it is still put raw
                // into attrMap below.
                if (vars != null)
                {
                    String value = rootView.getPropertyManager().resolveWithParams(attributeValue, container, vars);
                    attributes.put(key, value);
                }
            }
            catch (HttpRuntimeException e)
            {
                // if we can't locate the property resource for some reason, just use the attribute value
                attributes.put(key, attributeValue);
            }
            catch (IncludeException e)
            {
                // An IncludeException is handled the same way as the HttpRuntimeException above:
                // the raw value goes back into attributes and the loop moves on to the next key.
                attributes.put(key, attributeValue);
            }
            
            // attrMap always gets the unresolved value, even when resolution above succeeded. If
            // the raw value of key "src" resolves to different text, attributes ends up with the
            // resolved text while attrMap keeps the raw one.
            attrMap.put(key, attributeValue);
        }
        
        if(null != attributes)
        {
            // The second resolution runs over the raw values with the same vars, which may be null
            // here. Its result, not the caller's map, is what the attribute manager stores.
            Map<String, String> params = ParamUtil.resolveParams(attrMap, vars);
            container.getAttributeManager().setAttributes(params);
        }
        
        return container;
    }
    
    /**
     * Chooses the concrete Container class by tag name and passes the same Activity to every
     * branch. Unlike buildElement, the unknown case is the final else, so the method never returns
     * null.
     */
    private Container newContainer(String qName) throws WireParseException
    {
        Container container = null;
        
        // Read from a static field on each call, so a container gets whichever activity is current
        // when it is built, not the one in place when the factory was made. If that field is null,
        // every container gets a null context.
        Activity context = WireFragment.currentActivity;
        if ("image".equalsIgnoreCase(qName))
        {
            container = new WireImage(context);
        }
        else if ("panel".equalsIgnoreCase(qName))
        {
            container = new StyledPanel(context);
        }
        else if ("web".equalsIgnoreCase(qName))
        {
            container = new WebContainer(context);
        }
        else if ("analyticsview".equalsIgnoreCase(qName))
        {
            // "analyticsview" builds a DashboardContainer.
            container = new DashboardContainer(context);
        }
        else if ("pager".equalsIgnoreCase(qName))
        {
            container = new Pager(context);
        }
        else if ("text".equalsIgnoreCase(qName))
        {
            container = new SimpleTextContainer(context);
        }
        else if ("video".equalsIgnoreCase(qName))
        {
            // "video" gives VideoViewContainer, while "youtube" further down gives VideoContainer.
            container = new VideoViewContainer(context);
        }
        else if ("wait".equalsIgnoreCase(qName))
        {
            // "wait" builds a SpinnerContainer.
            container = new SpinnerContainer(context);
        }
        else if ("textfield".equalsIgnoreCase(qName))
        {
            container = new TextField(context);
        }
        else if ("pdf".equalsIgnoreCase(qName))
        {
            // "pdf" builds a BookContainer.
            container = new BookContainer(context);
        }
        else if ("imagestrip".equalsIgnoreCase(qName))
        {
            container = new ImageStrip(context);
        }
        else if ("map".equalsIgnoreCase(qName))
        {
            container = new GoogleMapView(context);
        }
        else if ("annotation".equalsIgnoreCase(qName))
        {
            container = new MapAnnotation(context);
        }
        else if ("tableview".equalsIgnoreCase(qName))
        {
            container = new TableView(context);
        }
        else if ("list".equalsIgnoreCase(qName))
        {
            container = new DataListContainer(context);
        }
        else if ("ad".equalsIgnoreCase(qName))
        {
            container = new AdContainer(context);
        }
        else if ("include".equalsIgnoreCase(qName))
        {
            container = new IncludeContainer(context);
        }
        else if ("progress".equalsIgnoreCase(qName))
        {
            container = new ProgressBarContainer(context);
        }
        else if ("camera".equalsIgnoreCase(qName))
        {
            container = new CameraContainer(context);
        }
        else if ("richtext".equalsIgnoreCase(qName))
        {
            container = new RichTextView(context);
        }
        else if ("datepicker".equalsIgnoreCase(qName))
        {
            // "datepicker" builds a DateTimeView.
            container = new DateTimeView(context);
        }
        else if ("youtube".equalsIgnoreCase(qName))
        {
            container = new VideoContainer(context);
        }
    	else if ("canvas".equalsIgnoreCase(qName))
        {
            // "canvas" builds a ScratchView.
            container = new ScratchView(context);
        }
        else if ("collection".equalsIgnoreCase(qName))
        {
            container = new CollectionContainer(context);
        }
        else if ("chart".equalsIgnoreCase(qName))
        {
            container = new ChartContainer(context);
        }
        else if ("dropdown".equalsIgnoreCase(qName))
        {
            container = new DropDown(context);
        }
        else
        {
            // Unknown view tags fail the same way as unknown action tags in buildElement, with a
            // matching log line and exception message.
            Logger2.error("ElementFactory", "Unrecognized tag name: " + qName);
            throw new WireParseException("Unrecognized tag name: " + qName);
        }

        return container;
    }

    /**
     * Public entry point for action tags. It adds nothing to buildElement, so all construction
     * rules live there.
     */
    public Action createElement(ActionManager actionManager, Action parent, String qName, Map<String, String> attributes)
            throws WireParseException
    {
        return buildElement(actionManager, parent, qName, attributes);
    }
}
