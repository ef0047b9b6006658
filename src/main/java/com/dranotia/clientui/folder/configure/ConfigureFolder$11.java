package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationMonitor;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Runs the save of a folder's name and filter; every remote call is counted on _monitor first, and
 * finalCall closes the batch.
 */
class ConfigureFolder$11
    implements Runnable
{

    public void run()
    {
        String s = this$0._name.getText().trim();
        LinkedList linkedlist;
        int j;
        // A new folder always gets a name; an existing one is renamed only if the trimmed text
        // differs from its "OriginalName".
        if(this$0._folder.startsWith("NewFolder") || !s.equals(this$0._name.getClientProperty("OriginalName")))
        {
            _monitor.incrementCalls();
            try
            {
                if(!this$0._folder.equals(ConfigureFolder.ROOT_FOLDER))
                {
                    linkedlist = new LinkedList();
                    // For a new folder the text after "NewFolder" is the parent id, so no remote
                    // lookup is needed.
                    String s3 = this$0._folder.startsWith("NewFolder") ? this$0._folder.substring("NewFolder".length()) : this$0._conduit.callMethod(this$0._folder, "getParentFolder").stringValue();
                    ElementIterator elementiterator = this$0._conduit.callMethod(s3, "getFolders").iterator();
                    do
                    {
                        if(!elementiterator.hasNext())
                            break;
                        String s1 = elementiterator.next().stringValue();
                        // The folder itself is skipped, so keeping its own name never counts as a
                        // clash.
                        if(!s1.equals(this$0._folder))
                            linkedlist.add(this$0._conduit.callMethod(s1, "getName").stringValue());
                    } while(true);
                    // Make the name unique among the sibling folders
                    if(linkedlist.contains(s))
                    {
                        String s5 = s;
                        j = 2;
                        // Example: with siblings "Docs" and "Docs (2)", this tries "Docs (2)" and
                        // then "Docs (3)", and keeps the first free one.
                        for(; linkedlist.contains(s); j++)
                            s = s5 + " (" + j + ")";

                    }
                }
                if(this$0._folder.startsWith("NewFolder"))
                {
                    this$0._newFolder = true;
                    // _folder now holds the id returned by addFolder, and everything below uses
                    // that id.
                    this$0._folder = this$0._conduit.callMethod(this$0._folder.substring("NewFolder".length()), "addFolder", (new ListElem()).add(s)).stringValue();
                    final String name = s;
                    SwingUtilities.invokeLater(new ConfigureFolder$12(this, name));
                    try
                    {
                        this$0._conduit.addObserver(this$0._folder, "folderNameChanged", this$0);
                        this$0._conduit.addObserver(this$0._folder, "filterChanged", this$0);
                        this$0._conduit.addObserver(this$0._folder, "folderBeingRemoved", this$0);
                        for(int i = 0; i < this$0._folderPopulation.length; i++)
                            this$0._folderPopulation[i].setFolder(this$0._folder);

                    }
                    catch(OutputConduitException outputconduitexception)
                    {
                        SwingUtilities.invokeLater(new ConfigureFolder$13(this));
                    }
                    // addFolder is not given _monitor, so success is reported here to match
                    // incrementCalls.
                    _monitor.methodSucceeded(null, null, null, null);
                } else
                {
                    this$0._conduit.callMethod(this$0._folder, "setName", (new ListElem()).add(s), _monitor);
                }
            }
            catch(MethodException methodexception)
            {
                _monitor.methodFailed(methodexception);
            }
        }

        if(!this$0._folder.equals(ConfigureFolder.ROOT_FOLDER) && !this$0._folder.startsWith("NewFolder"))
        {
            ListElem listelem = new ListElem();
            for(int k = 0; k < this$0._folderPopulation.length; k++)
            {
                ElementIterator filteriterator = ((Element)this$0._folderPopulation[k].getFilter()).iterator();
                while(filteriterator.hasNext())
                    listelem.add(filteriterator.next());

                // From the second population on, "OR" follows its terms. Example: three
                // populations give A, B, OR, C, OR.
                if(k > 0)
                    listelem.add("OR");
            }

            _monitor.incrementCalls();
            this$0._conduit.callMethod(this$0._folder, "setFilter", (new ListElem()).add(listelem), _monitor);
        }
        // Reached even when the rename was skipped or failed.
        _monitor.finalCall();
    }

    private final void init(ConfigureFolder configurefolder)
    {
    }

    private final SynchronizationMonitor _monitor;
    final ConfigureFolder this$0;

    ConfigureFolder$11(ConfigureFolder configurefolder, SynchronizationMonitor synchronizationmonitor)
    {
        _monitor = synchronizationmonitor;
        this$0 = configurefolder;
        init(configurefolder);
    }

}
