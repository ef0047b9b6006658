package com.dranotia.clientui.conduit;

import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.ServerConduit;

import core.Element;
import core.ListElem;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

/**
 * Launches applications on this machine for the program: the rule AppLaunchConduit.LaunchURL
 * opens its URL (a java.net.URL, or its text) in the desktop's browser. Where the desktop can't
 * browse, the rule fails.
 */
public class AppLaunchConduit extends ServerConduit {
    public static final String NAME = "AppLaunchConduit";

    /** For the given server connection and the window the program runs in. */
    public AppLaunchConduit(Conduit conduit, Component owner) {
    }

    public String getConduitName() {
        return NAME;
    }

    public Element callRule(String rule, ListElem parms) throws RuleException {
        if (!rule.equals(NAME + ".LaunchURL"))
            return super.callRule(rule, parms);
        URI uri;
        try {
            Object value = parms.getChild(0).objectValue();
            uri = value instanceof URL ? ((URL) value).toURI() : new URI(value.toString());
        } catch (Exception e) {
            throw new RuleException(rule, parms, e);
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            throw new RuleException(rule + ": no browser to open " + uri);
        try {
            Desktop.getDesktop().browse(uri);
        } catch (Exception e) {
            throw new RuleException(rule, parms, e);
        }
        return parms.getChild(0);
    }
}
