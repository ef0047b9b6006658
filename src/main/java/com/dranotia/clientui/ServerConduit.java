package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/**
 * A conduit answered inside the client. DataModelImpl hands it every rule, method and data path
 * whose first dotted part is its name.
 */
public abstract class ServerConduit {
    public abstract String getConduitName();

    public Element callRule(String rule, ListElem parms) throws RuleException {
        throw new RuleException("no rule " + rule);
    }

    public Element callMethod(String objName, String method, ListElem parms) throws MethodException {
        throw new MethodException("no method " + objName + "." + method);
    }

    public Element getData(String path) throws GetDataException {
        throw new GetDataException("no data " + path);
    }

    public void setData(String path, Element value) throws OutputConduitException {
        throw new OutputConduitException("cannot set " + path);
    }
}
