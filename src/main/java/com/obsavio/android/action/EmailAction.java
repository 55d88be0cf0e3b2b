/*
 * Builds an ACTION_SEND intent from this action's subject, body, to (or toaddress when to is
 * absent), attachment and mimetype attributes, and opens the system chooser from the container's
 * context. HTML bodies go through Html.fromHtml. Other bodies have each literal backslash-n
 * sequence turned into a line break. An attachment is resolved to a path against the root view
 * and, when the file exists, shared as a FileProvider content URI. The action completes in a
 * finally block, even if starting the chooser throws.
 */
package com.obsavio.android.action;

import android.content.Intent;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.PathResolver;

import java.io.File;
import java.util.Map;

public class EmailAction extends Action {
  public EmailAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  @Override
  public void run2(final Container container) {
    try {
      applyAttributes();
      String subject = getProperties().getString("subject", this.container), body = getProperties().getString("body", this.container),
          to = (getProperties().getString("to", this.container));
      if (to == null) {
        to = getProperties().getString("toaddress", this.container);
      }
      String attachment = getProperties().getString("attachment", this.container);
      String mimetype = getProperties().getString("mimetype", this.container);
      if (mimetype == null) {
        mimetype = "plain/txt";
      }

      String path = null;

      final Intent emailIntent = new Intent(Intent.ACTION_SEND);
      // Both html and text/html select the HTML path, and the type is normalized to text/html
      // before setType below.
      if (body != null
          && (mimetype.equals("text/html") || mimetype.equals("html"))) {
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        mimetype = "text/html";
      } else if (body != null) {
        body = body.replace("\\n", "\n");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
      }
      emailIntent.setType(mimetype);
      if (to != null) {
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
      }
      if (subject != null) {
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      }
      if (attachment != null) {
        path = new PathResolver().resolvePath(attachment, container.getRootView());
      }
      if (path != null) {
        File file = new File(path);
        // A missing file is skipped silently, so the chooser still opens without an attachment.
        if (file.exists()) {
          emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider
              .getUriForFile(AppMain.context, "com.brinetia.mobileclient.fileprovider", file));
        }
      }
      container.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail"));
    } finally {
      complete(container);
    }
  }
}
