/*
 * Background task that reads the child nodes of each WireNode root passed in and registers
 * matching objects on the RootView. A "datasource" node becomes a DataSource, "httpheader" an
 * HttpHeader and "texttemplate" a TextTemplate; other names are skipped. Each registration holds
 * the view's lock, and onDone runs at the end of doWork itself.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.HttpHeader;
import com.obsavio.android.template.TextTemplate;
import com.obsavio.android.util.Logger2;

public class DataSourceBuilder extends WireTask<WireNode, Void, Void>
{
  private final RootView view;
  private final Runnable onDone;

  public DataSourceBuilder(RootView parentView, Runnable onDone)
  {
    view = parentView;
    this.onDone = onDone;
  }

  @Override
  protected Void doWork(WireNode... params)
  {
    Logger2.info("DataSourceBuilder", "Building data sources.");
    DataSource dataSource;
    HttpHeader header;
    TextTemplate textTemplate;
    for (WireNode root : params)
    {
      // Null roots are skipped.
      if (root != null)
      {
        for (WireNode node : root.getChildren())
        {
          try
          {
            // The first two names must match case exactly, while "texttemplate" matches in any
            // case.
            if (node.getName().equals("datasource"))
            {
              dataSource = new DataSource(node.getAttributes(), view);
              Logger2.verbose("DataSourceBuilder", "Adding datasource " + dataSource.getName() + " to " + view);

              synchronized (view)
              {
                view.addDataSource(dataSource);
              }
            }
            else if (node.getName().equals("httpheader"))
            {
              header = new HttpHeader(node.getAttributes());
              synchronized (view)
              {
                view.addHttpHeader(header);
              }
            }
            else if (node.getName().equalsIgnoreCase("texttemplate"))
            {
              textTemplate = new TextTemplate();
              // The template takes its name from the "name" attribute and its body from the node's
              // text.
              textTemplate.setName(node.getAttributes().get("name"));
              textTemplate.setText(node.getText());
              synchronized (view)
              {
                view.addTemplate(textTemplate);
              }
            }
          }
          catch (RuntimeException e)
          {
            // A failing node is logged and shown through WireFragment, and the loop carries on
            // with its siblings.
            String error = String.format("Error occurred while building datasources: %s", e.getMessage());
            WireParseException wpe = new WireParseException(error, e);
            Logger2.error("DataSourceBuilder", e, error);
            ((WireFragment) WireFragment.getInstance()).showWireError(wpe);
          }
        }
      }
    }
    Logger2.info("DataSourceBuilder", "Done building data sources.");

    // Runs on the worker thread before WireTask counts down its latch, so awaitCompletion returns
    // only after onDone.
    onDone.run();
    return null;
  }

}
