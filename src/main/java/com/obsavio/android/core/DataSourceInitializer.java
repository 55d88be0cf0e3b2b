/*
 * Binds actions to a RootView's data sources. For each data source it looks up the action named by
 * its "querycomplete" attribute, then in a second pass the one named by "datasourceerror", and
 * registers them as listeners with codes 0 and 1. A name whose action cannot be found is only
 * logged. The optional onDone callback runs from onTaskResult on the UI thread after both passes.
 */
package com.obsavio.android.core;

import com.obsavio.android.action.Action;
import com.obsavio.android.container.RootView;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.util.Logger2;

public class DataSourceInitializer extends WireTask<Void, Void, Void>
{
  private final RootView view;
  private Runnable onDone;

  public DataSourceInitializer(RootView view)
  {
    this.view = view;
  }

  private void bindQueryCompleteActions(RootView view)
  {
    DataSource ds;
    for (String key : view.getDataSourceMap().keySet())
    {
      ds = view.findDataSource(key);
      String actionName = ds.getAttributes().getString("querycomplete", view);
      // A null attribute means there is nothing to bind for this data source.
      if (actionName != null)
      {
        Action action = view.getActionManager().getAction(actionName);
        if (action != null)
        {
          Logger2.verbose("DataSourceInitializer", "Adding action " + action.getName() + " to execute when datasource " + ds.getName()
              + " query completes.");
          // 0: run when the query completes
          ds.addListener(0, action);
        }
        else
          Logger2.warn("DataSourceInitializer", "Action specified in 'querycomplete' attribute (" + actionName + ") of datasource tag "
              + ds.getName() + " could not be found.");
      }
    }
  }

  @Override
  protected Void doWork(Void... params)
  {
    Logger2.info("DataSourceInitializer", "Initializing data sources.");
    // All completion bindings are added before any error binding.
    bindQueryCompleteActions(view);
    bindErrorActions(view);
    Logger2.info("DataSourceInitializer", "Done initializing data sources.");
    return null;
  }

  private void bindErrorActions(RootView view)
  {
    DataSource ds;
    for (String key : view.getDataSourceMap().keySet())
    {
      ds = view.findDataSource(key);
      String actionName = ds.getAttributes().getString("datasourceerror", view);
      if (actionName != null)
      {
        Action action = view.getActionManager().getAction(actionName);
        if (action != null)
        {
          Logger2.verbose("DataSourceInitializer", "Adding action " + action.getName() + " to execute when datasource " + ds.getName()
              + " query fails.");
          // 1: run when the query fails
          ds.addListener(1, action);
        }
        else
          Logger2.warn("DataSourceInitializer", "Action specified in 'datasourceerror' attribute (" + actionName + ") of datasource tag "
              + ds.getName() + " could not be found.");
      }
    }
  }

  /**
   * Called from onPostExecute on the UI thread, unlike DataSourceBuilder, which runs its callback
   * on the worker.
   */
  @Override
  public void onTaskResult(Void result)
  {
    if (onDone != null)
    {
      onDone.run();
    }
  }

  /**
   * Takes effect only if set before the task's UI step runs; a null callback is skipped.
   */
  public void setOnDone(Runnable onDone)
  {
    this.onDone = onDone;
  }

}
