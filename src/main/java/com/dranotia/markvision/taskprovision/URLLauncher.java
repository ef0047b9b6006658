package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <code>URLLauncher</code> is used to launch a URL through the <code>AppLaunchConduit.LaunchURL</code> rule.
 */
public class URLLauncher
{
  public URLLauncher()
  {
  }

  /**
   * Launch the given URL, passing it through the <code>AppLaunchConduit.LaunchURL</code> rule.
   **/
  public void launchURL(OutputConduit oc, String strURL, final VisualProxy proxy)
  {
    // A MalformedURLException from any of the URL constructors below is reported to the proxy with
    // the original string.
    try
    {
      URL url = null;

      if (strURL.startsWith("file://"))
      {
        String strPath = strURL.substring(strURL.indexOf("://") + 3);
        File localFile = new File(strPath);

        if (localFile.canRead())
        {
          try
          {
            // The canonical path resolves relative parts; if it cannot be computed, the server URL
            // is used instead.
            url = new URL("file", "", localFile.getCanonicalPath());
          }
          catch (IOException io)
          {
            url = new URL("http://" + oc.getConduitName() + ":9180/markvision/" + strPath);
          }
        }
        else
        {
          url = new URL("http://" + oc.getConduitName() + ":9180/markvision/" + strPath);
        }
      }
      else
        url = new URL(strURL);

      // The anonymous listener needs a final reference to report the URL that failed.
      final URL finalURL = url;

      final RuleListener listener = new RuleListener()
        {
          public void ruleSucceeded(String ruleName, ListElem parms, Element result)
          {
          }

          public void ruleFailed(RuleException exception)
          {
            //display errorLoadingURL message
            proxy.eventOccurred(URLLauncher.this,
                LabelResourceManager.getLabelResource("Label").getString("ErrorLoadingURL") + ": "
                    + finalURL.toExternalForm(), 5);
          }
        };

      ListElem parms = new ListElem();
      parms.add(url);
      // The rule's outcome comes back through the listener, where only failure is acted on.
      oc.callRule("AppLaunchConduit.LaunchURL", parms, listener);

    }
    catch (MalformedURLException e)
    {
      //display errorLoadingURL message
      proxy.eventOccurred(URLLauncher.this,
          LabelResourceManager.getLabelResource("Label").getString("ErrorLoadingURL") + ": " + strURL,
          5);
    }
  }
}
