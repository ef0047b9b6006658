package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import core.ListElem;

/**
 * One way of populating a folder (PopulateByFilter: by a filter). A folder's filter is the terms
 * of all its populations, joined with OR. A population reports its changes as event 2.
 */
public abstract class FolderPopulation extends MVPanel
{
    /** The folder this population fills ("NewFolder<parentId>" until a new folder is made). */
    String _folder;

    public FolderPopulation(OutputConduit conduit, String folder)
    {
        super(conduit);
        _folder = folder;
    }

    public void setFolder(String folder)
    {
        _folder = folder;
    }

    /** The population's filter terms. */
    protected abstract ListElem getFilter();

    /** True when the population is completely entered. */
    protected abstract boolean isComplete();

    /** Shows the terms of the list from index on; returns the index of the first term not read. */
    protected abstract int setFilter(ListElem filter, int index);
}
