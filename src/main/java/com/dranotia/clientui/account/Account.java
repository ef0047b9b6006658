package com.dranotia.clientui.account;

import java.util.Hashtable;

import javax.swing.DefaultListModel;

/** A user or group in a list: its id, shown by its name. */
class Account {
    final String id;
    final String name;

    Account(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /** Names the account in the model, adding it when it is not listed yet; true when it was added. */
    static boolean put(DefaultListModel model, String id, String name) {
        for (int i = 0; i < model.size(); i++)
            if (((Account) model.get(i)).id.equals(id)) {
                model.set(i, new Account(((Account) model.get(i)).id, name));
                return false;
            }
        model.addElement(new Account(id, name));
        return true;
    }

    static void remove(DefaultListModel model, String id) {
        for (int i = 0; i < model.size(); i++)
            if (((Account) model.get(i)).id.equals(id)) {
                model.remove(i);
                return;
            }
    }

    /** The target a proxy is given in refresh: a String, or a Hashtable's "Target"; else null. */
    static String target(Object param) {
        if (param instanceof String)
            return (String) param;
        return param instanceof Hashtable ? (String) ((Hashtable) param).get("Target") : null;
    }
}
