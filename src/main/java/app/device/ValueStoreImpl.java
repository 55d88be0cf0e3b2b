/*
 * Implements Session by keeping one string, which starts empty; setRootPath stores it and
 * getRootPath returns it, while getStore creates a new FileOpener on every call.
 */
package app.device;

import app.session.Session;

/**
 * Implements Session with a single stored string value.
 */
public class ValueStoreImpl implements Session {

    private String language = "";

    public ValueStoreImpl() {
    }

    @Override
    public FileOpener getStore() {
        return new FileOpener();
    }


    @Override
    public String getRootPath() {
        return language;
    }


    @Override
    public void setRootPath(String l) {
        language = l;
    }
}
