/*
 * Binds a FormWebView model to a LockableWebView, with a NoteComponent set as the view's tag to
 * hold state. The constructor applies visibility and enabled state, then evaluates the WebURL and
 * Alpha formulas. Disabling blocks touch on the view. Setting WebURL loads the page and records
 * the URL that the getter returns.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.view.View;

import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.form.controls.FormWebView;

import com.brinetia.mobileclient.ui.component.NoteComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.LockableWebView;

import java.util.Stack;

public class WebPresenter extends Presenter {

    private FormWebView model = null;
    private LockableWebView view = null;
    private NoteComponent state = null;


    public WebPresenter(FormWebView model, LockableWebView view, ControlContext context, Stack<NamedSelector> controlStack, int formIndex) {
        super(context);
        this.model = model;
        this.view = view;
        this.state = new NoteComponent(model, formIndex);
        view.setTag(state);

        applyVisible(state.isShown(context.getControlRegistry().usesBaseDimensions()));
        applyEnabled(state.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));

        validateProperties(true);
    }

    /**
     * Both formulas always run because &= doesn't short-circuit. Passing true makes the result
     * always true.
     */
    private boolean validateProperties(boolean skip) {
        Boolean res = true;
        res &= applyStringFormulasFor("WebURL");
        res &= applyNumericFormulasFor("Alpha");
        return (skip ? true : res);
    }

    @Override
    protected boolean applyEnabled(boolean value) {
        // A disabled control blocks touch input on the view, and an enabled one allows it.
        view.touchBlocked = !value;
        return super.applyEnabled(value);
    }

    @Override
    protected ItemBase getControlModel() {
        return model;
    }

    @Override
    public String getPropertyAsString(String property) {
        if (!this.isValidPropertyName(property)) {
            return null;
        }

        if (property.equals("WebURL")) {
            return state.url;
        } else {
            return super.getPropertyAsString(property);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean setPropertyAsNumber(String property, Double number) {
        if (!this.isValidNumericProperty(property, number)) {
            return false;
        }

        // Enabled and Visible take effect here for exactly 1. The value is then still passed to
        // the base class, which also sees every other property.
        if (property.equals("Enabled")) {
            applyEnabled(number == 1);
        } else if (property.equals("Visible")) {
            view.setVisible((number == 1));
        }

        return super.setPropertyAsNumber(property, number);
    }

    @Override
    public boolean setPropertyAsString(String property, String value) {
        if (!this.isValidPropertyName(property)) {
            return false;
        }

        if (property.equals("WebURL")) {
            // The URL is loaded before it is recorded, so state.url always holds the last
            // requested address.
            view.loadUrl(value);
            state.url = value;
            return true;
        } else {
            return super.setPropertyAsString(property, value);
        }
    }
}
