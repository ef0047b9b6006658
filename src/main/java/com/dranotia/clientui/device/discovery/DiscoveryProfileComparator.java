package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

/**
 * Compares devices with the discovery configuration (the "profile"): the addresses of devices
 * that no include address covers are added to it, so that later discoveries find them again.
 */
public class DiscoveryProfileComparator
{
   OutputConduit _conduit;

   public DiscoveryProfileComparator(OutputConduit conduit)
   {
      _conduit = conduit;
   }

   /**
    * Adds to the discovery configuration the address of each listed device that it doesn't
    * include yet, with the device's read community name and the quick find write community name.
    * Devices whose addresses can't be read (removed since) are skipped.
    * @param deviceIdList  ListElem of device ids
    * @throws OutputConduitException when the configuration can't be saved
    */
   public void addDevicesOutsideProfile(Element deviceIdList) throws OutputConduitException
   {
      MapElem configuration;
      try
      {
         configuration = (MapElem)_conduit.callRule("CallService",
            new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
      }
      catch (RuleException e)
      {
         configuration = new MapElem();
         configuration.addChild("data", new MapElem());
      }
      Element data = configuration.getChild("data");
      if (!data.hasChild("IP"))
         data.addChild("IP", DiscoveryPane.ipConfiguration(new ListElem()));
      if (!data.getChild("IP").hasChild("include addresses"))
         data.getChild("IP").addChild("include addresses", new ListElem());
      ListElem include = (ListElem)data.getChild("IP").getChild("include addresses");

      String[] names = communityNames();
      boolean added = false;
      for (ElementIterator it = deviceIdList.iterator(); it.hasNext();)
      {
         String id = it.next().stringValue();
         try
         {
            Element addresses = _conduit.getData(id + ".getAddresses");
            if (addresses.getNumChildren() == 0 || covered(include, addresses))
               continue;
            String read = names[0];
            try
            {
               read = _conduit.getData(id + ".configuration.readCommunityName").stringValue();
            }
            catch (GetDataException e)
            {
            }
            MapElem entry = new MapElem();
            entry.addChild("address", new StringElem(addresses.getChild(0).getChild("ipAddress").stringValue()));
            entry.addChild("readCommunityName", new StringElem(read));
            entry.addChild("writeCommunityName", new StringElem(names[1]));
            include.add(entry);
            added = true;
         }
         catch (GetDataException e)
         {
         }
      }
      if (added)
         _conduit.callRule("CallService",
            new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(configuration)));
   }

   /** The read and write community names of the global quick find setting, "public" by default. */
   String[] communityNames()
   {
      String[] names = {"public", "public"};
      try
      {
         String global = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
         Element stored = _conduit.callMethod(global, "getData", new ListElem().add("MarkVision").add("FindByAddressCommunityNames"));
         names[0] = stored.getChild("read").stringValue();
         names[1] = stored.getChild("write").stringValue();
      }
      catch (RuleException e)
      {
      }
      catch (MethodException e)
      {
      }
      return names;
   }

   /** Whether an include address covers one of the device's addresses. */
   static boolean covered(ListElem include, Element addresses)
   {
      for (ElementIterator i = include.iterator(); i.hasNext();)
      {
         Element entry = i.next();
         if (!entry.hasChild("address"))
            continue;
         String pattern = entry.getChild("address").stringValue();
         for (ElementIterator a = addresses.iterator(); a.hasNext();)
         {
            Element address = a.next();
            if ((address.hasChild("hostName") && pattern.equalsIgnoreCase(address.getChild("hostName").stringValue()))
                || (address.hasChild("ipAddress") && ipCovered(pattern, address.getChild("ipAddress").stringValue())))
               return true;
         }
      }
      return false;
   }

   /** Whether the pattern (an address, a.b.c.* or a.b.c.d/bits) covers the IP address. */
   static boolean ipCovered(String pattern, String ip)
   {
      String[] ipParts = ip.split("\\.");
      if (ipParts.length != 4)
         return false;
      try
      {
         int slash = pattern.indexOf('/');
         if (slash != -1)
         {
            int bits = Integer.parseInt(pattern.substring(slash + 1));
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            return (value(pattern.substring(0, slash).split("\\.")) & mask) == (value(ipParts) & mask);
         }
         String[] parts = pattern.split("\\.");
         if (parts.length != 4)
            return false;
         for (int i = 0; i < 4; i++)
            if (!parts[i].equals("*") && Integer.parseInt(parts[i]) != Integer.parseInt(ipParts[i]))
               return false;
         return true;
      }
      catch (NumberFormatException e)
      {
         return false;
      }
   }

   static long value(String[] parts)
   {
      if (parts.length != 4)
         throw new NumberFormatException("not an address");
      long value = 0;
      for (int i = 0; i < 4; i++)
         value = (value << 8) | Integer.parseInt(parts[i]);
      return value;
   }
}
