package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.VisualProxy;

/**
 * A ProxyTaskProvider for a proxy that fills in its content after it is shown and may give up its
 * task, as ManagePolicyPanel does for a new policy: the window fits the content again when the
 * proxy reports it complete (event 10), and closes on event 1 with no target (the new policy was
 * cancelled). Event 1 with a target (the id a new policy was saved under) leaves it open.
 */
public class ClosingProxyTaskProvider extends ProxyTaskProvider
{
  protected VisualProxy getProxy(Task task)
  {
    VisualProxy proxy = super.getProxy(task);
    proxy.registerForEvent(1, this);
    return proxy;
  }

  public boolean eventOccurred(Object src, Object param, int id)
  {
    if (id == 1)
    {
      if ("".equals(param))
        dispose();
      return true;
    }
    boolean rc = super.eventOccurred(src, param, id);
    if (id == 10 && !_screenRestricted)
      pack();
    return rc;
  }
}
