/*
 * Part of the stand-in for the printer-management server: the accounts (users and groups with
 * their privileges and folders) and the login. The rules Login, LoginRequired, GetCurrentUser and
 * GetAccounts; the objects "accounts", the users and the groups. Seed sections "accounts",
 * "users" and "groups". The accounts' admin user holds every privilege.
 */
package standin;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Accounts implements ServerObject {
    private final Store _store;
    private final String _id;
    private String _admin;
    final Map<String, Account> users = new LinkedHashMap<String, Account>();
    final Map<String, Account> groups = new LinkedHashMap<String, Account>();

    /** A user or a group. */
    class Account implements ServerObject {
        final String id;
        final boolean isUser;
        String name;
        String password;
        final List<String> groupIds = new ArrayList<String>();
        final Set<String> privileges = new LinkedHashSet<String>();
        final List<String> folders = new ArrayList<String>();

        Account(String id, boolean isUser, Element seed) {
            this.id = id;
            this.isUser = isUser;
            name = seed.hasChild("name") ? seed.getChild("name").stringValue() : id;
            password = seed.hasChild("password") ? seed.getChild("password").stringValue() : "";
            if (seed.hasChild("groups"))
                groupIds.addAll(Data.strings(seed.getChild("groups")));
            if (seed.hasChild("privileges"))
                privileges.addAll(Data.strings(seed.getChild("privileges")));
            if (seed.hasChild("folders"))
                folders.addAll(Data.strings(seed.getChild("folders")));
        }

        public Element call(Session session, String method, ListElem args) throws StandInException {
            synchronized (Accounts.this) {
                switch (method) {
                    case "getName":
                        return new StringElem(name);
                    case "setName":
                        setName(this, args.getChild(0).stringValue());
                        return new StringElem(name);
                    case "getPrivilege": {
                        String privilege = args.getChild(0).stringValue();
                        if (!privileges.contains(privilege) && !id.equals(_admin))
                            throw new StandInException(name + " lacks the privilege " + privilege);
                        return new StringElem(privilege);
                    }
                    case "getFolders":
                        return Data.list(folders);
                    case "addFolder":
                        return change(folders, true, "addFolder", args);
                    case "removeFolder":
                        return change(folders, false, "removeFolder", args);
                    default:
                        if (isUser) {
                            switch (method) {
                                case "getGroups":
                                    return Data.list(groupIds);
                                case "addGroup":
                                    group(args.getChild(0).stringValue());
                                    return change(groupIds, true, "addGroup", args);
                                case "removeGroup":
                                    return change(groupIds, false, "removeGroup", args);
                            }
                        }
                        throw new StandInException("no method " + method + " on " + id);
                }
            }
        }

        /** Adds or removes the id named by the first argument, and tells the observers. */
        private Element change(List<String> ids, boolean add, String event, ListElem args) {
            String value = args.getChild(0).stringValue();
            if (add ? !ids.contains(value) && ids.add(value) : ids.remove(value))
                _store.fire(id, event, new StringElem(value));
            return new StringElem(value);
        }
    }

    Accounts(Store store) {
        _store = store;
        Element seed = store.section("accounts");
        _id = seed.hasChild("id") ? seed.getChild("id").stringValue() : "accounts";
        _admin = seed.hasChild("admin") ? seed.getChild("admin").stringValue() : null;
        Element u = store.section("users");
        for (Enumeration e = u.getChildNames(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            users.put(id, new Account(id, true, u.getChild(id)));
        }
        Element g = store.section("groups");
        for (Enumeration e = g.getChildNames(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            groups.put(id, new Account(id, false, g.getChild(id)));
        }
    }

    public static void install(final Store store) {
        final Accounts accounts = new Accounts(store);
        store.put(accounts._id, accounts);
        for (Account a : accounts.users.values())
            store.put(a.id, a);
        for (Account a : accounts.groups.values())
            store.put(a.id, a);
        store.rule("Login", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                String name = args.getChild(0).stringValue();
                String password = args.getChild(1).stringValue();
                synchronized (accounts) {
                    for (Account a : accounts.users.values()) {
                        if (a.name.equals(name) && a.password.equals(password)) {
                            session.user = a.id;
                            return new StringElem(a.id);
                        }
                    }
                }
                throw new StandInException("wrong user name or password");
            }
        });
        store.rule("LoginRequired", new Rule() {
            public Element call(Session session, ListElem args) {
                synchronized (accounts) {
                    return new BooleanElem(!accounts.users.isEmpty());
                }
            }
        });
        store.rule("GetCurrentUser", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                if (session.user == null)
                    throw new StandInException("no user logged in");
                return new StringElem(session.user);
            }
        });
        store.rule("GetAccounts", new Rule() {
            public Element call(Session session, ListElem args) {
                return new StringElem(accounts._id);
            }
        });
    }

    private Account group(String id) throws StandInException {
        Account g = groups.get(id);
        if (g == null)
            throw new StandInException("no group " + id);
        return g;
    }

    /** Renames a user or group, telling the observers of it and of the accounts. */
    private void setName(Account a, String name) {
        a.name = name;
        _store.fire(a.id, "setName", new StringElem(name));
        _store.fire(_id, a.isUser ? "renameUser" : "renameGroup", new ListElem().add(a.id).add(name));
    }

    public synchronized Element call(Session session, String method, ListElem args) throws StandInException {
        switch (method) {
            case "getUsers":
                return Data.list(users.keySet());
            case "getGroups":
                return Data.list(groups.keySet());
            case "getAdmin":
                if (_admin == null)
                    throw new StandInException("no admin");
                return new StringElem(_admin);
            case "newGroup": {
                String id = _store.newId("group");
                Account g = new Account(id, false, new ListElem());
                g.name = args.getChild(0).stringValue();
                groups.put(id, g);
                _store.put(id, g);
                // the group's first name: the group lists add a group they don't list yet
                _store.fire(_id, "renameGroup", new ListElem().add(id).add(g.name));
                return new StringElem(id);
            }
            case "renameGroup":
                setName(group(args.getChild(0).stringValue()), args.getChild(1).stringValue());
                return args.getChild(0);
            case "removeGroup": {
                String id = args.getChild(0).stringValue();
                group(id);
                for (Account u : users.values())
                    if (u.groupIds.remove(id))
                        _store.fire(u.id, "removeGroup", new StringElem(id));
                groups.remove(id);
                _store.remove(id);
                _store.fire(_id, "removeGroup", new StringElem(id));
                return new StringElem(id);
            }
            default:
                throw new StandInException("no method " + method + " on " + _id);
        }
    }
}
