/*
 * Lays out a group of child controls inside a vertical linear layout, with one full-size child
 * container that the ControlContext fills from the model's children. While the children are
 * populated, the group model sits on top of the action stack, and it is popped afterwards. Each
 * child's width and height are recorded as fractions of the group's size, so setting the group's
 * Width or Height later resizes every child presenter by those fractions.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.widget.LinearLayout;

import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.ViewSettings;
import app.form.controls.FormComponent;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DSILinearLayout;
import com.brinetia.mobileclient.ui.view.ChildContainerView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.component.ShapeComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class GroupPresenter extends ViewGroupPresenter{
    private Map<String, ScaleFactor> scaleFactors;
    private final FormComponent model;

    /**
     * Ratio of a child's size to the group's size on each axis, fixed when the group is built.
     */
    class ScaleFactor {
        private final float scaleX;
        private final float scaleY;

        ScaleFactor(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    public GroupPresenter(FormComponent controlModel, ControlContext context, int formIndex, Stack<NamedSelector> formActions) {
        super(context, new DSILinearLayout(AppMain.context));
        this.model = controlModel;
        DSILinearLayout container = (DSILinearLayout)getView();
        container.setOrientation(LinearLayout.VERTICAL);

        ShapeComponent props = new ShapeComponent(controlModel, formIndex);
        container.setTag(props);

        applyVisible(props.isShown(context.getControlRegistry().usesBaseDimensions()));
        applyEnabled(props.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));

        applyNumericFormulasFor("Alpha");

        ChildContainerView childLayer = new ChildContainerView(AppMain.context);
        container.addView(childLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The group sits on top of formActions only while its children are populated.
        formActions.push(controlModel);
        if(controlModel.getChildren().size() > 0) {
            context.populate(childLayer, controlModel.getChildren(), formActions);
            // Without children scaleFactors stays null; scaleChildren then loops over no children
            // and never reads it.
            scaleFactors = computeScaleFactors();
        }
        formActions.pop();
    }

    @Override
    protected ItemBase getControlModel() {
        return model;
    }

    @Override
    public boolean setPropertyAsNumber(String property, Double value) {
        // The group's own size is applied first, and the children then get the same property.
        boolean dirty = super.setPropertyAsNumber(property, value);
        if (property.equals("Width") || property.equals("Height")) {
            scaleChildren(property, value);
        }

        return dirty;
    }

    private void scaleChildren(String property, Double value) {

        for(ItemBase itemComponent : model.getChildren()) {
            Presenter presenter = host.getScreen().findControl(itemComponent.name);

            ScaleFactor scaleFactor = scaleFactors.get(itemComponent.name);

            if(presenter != null){

                // Width uses scaleX and Height uses scaleY: a child 50 wide in a 200-wide group
                // has scaleX 0.25, so setting the group Width to 400 sets the child's Width to
                // 100. Children without a presenter on the screen are skipped.
                presenter.setPropertyAsNumber(property,  property.equals("Width")? value * scaleFactor.scaleX : value * scaleFactor.scaleY);
            }
        }
    }

    private HashMap<String, ScaleFactor> computeScaleFactors(){
        HashMap<String, ScaleFactor> scaleFactors = new HashMap<>();
        // Ratios use the same dimension set, base or device, that the control registry is using.
        boolean isDesktop = host.getControlRegistry().usesBaseDimensions();
        ViewSettings viewSettings = model.getDimensions(isDesktop);
        for(ItemBase item : model.getChildren()) {
            float width = ((float)item.getDimensions(isDesktop).width) / ((float)viewSettings.width);
            float height = ((float)item.getDimensions(isDesktop).height) / ((float)viewSettings.height);

            // Factors are keyed by child name, so children that share a name share the last entry
            // computed.
            scaleFactors.put(item.name, new ScaleFactor(width, height));
        }

        return scaleFactors;
    }
}
