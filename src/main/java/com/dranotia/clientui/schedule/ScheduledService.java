package com.dranotia.clientui.schedule;

import core.Element;

/**
 * A page that configures a service the server runs on a schedule: getRunData gives the data the
 * service is run with.
 */
public interface ScheduledService
{
  Element getRunData();
}
