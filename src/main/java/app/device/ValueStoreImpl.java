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
    public String getUserName() {
        return language;
    }


    @Override
    public void setLanguage(String l) {
        language = l;
    }
}
