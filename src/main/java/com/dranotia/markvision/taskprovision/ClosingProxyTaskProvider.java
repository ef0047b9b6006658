package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.VisualProxy;

/**
 * A ProxyTaskProvider whose window also closes when its proxy gives up its task: event 1 with no
 * target, as ManagePolicyPanel sends it when a new policy is cancelled. Event 1 with a target (the
 * id a new policy was saved under) leaves the window open.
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
    if (id != 1)
      return super.eventOccurred(src, param, id);
    if ("".equals(param))
      dispose();
    return true;
  }
}
