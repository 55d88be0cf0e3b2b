/*
 * Groups child items under one control and merges their formula-check messages with its own.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Element de control compost
 */
public abstract class CompositeControl extends ItemBase{

	/**
	 * The children are kept in order, and checkFormulas visits them in that order.
	 */
	protected ArrayList<ItemBase> children=new ArrayList<ItemBase>();

	/**
	 * Constructor
	 */
	public CompositeControl()
	{
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see app.flow.step.ItemBase#checkFormulas(app.engine.AppDefinition, java.lang.String)
	 */
	@Override
	public String checkFormulas(AppDefinition app,String error)
	{
		StringBuffer res=new StringBuffer();
		for(int t=0;t<this.children.size();t++)
		{
			String s=children.get(t).checkFormulas(app, error);
			if(!StringUtils.isEmpty(s))
			{
				// Child messages are joined by newlines, so "a" and "b" give "a\nb".
				if(res.length()>0)
					res.append('\n');
				res.append(s);
			}
		}
		// The parent's result is added last, with no newline before it.
		res.append(super.checkFormulas(app, error));
		return res.toString();
	}

	/**
	 * @return la colecció d'elements fills d'aquest control compost
	 */
	public List<ItemBase> getChildren() {
		// Returns the live list, so adding or removing items changes this control's children.
		return children;
	}

}
