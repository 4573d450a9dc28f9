/*
 * Turns four configuration directives into the JVM-wide javax.net.ssl key store and trust store
 * system properties. Each property is set while verifyCompleteStanza parses its directive. The
 * stanza can set a location and a password for the key store, and the same two for the trust
 * store. After parsing, init reads the four properties back from System and logs them with both
 * passwords masked. Passwords are also echoed to standard output, masked the same way.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;

//Sets the system properties for ssl key and trust stores
public class SSLSettings extends GenericPluggable {
    
    private static final String KEY_STORE_LOCATION_DIRECTIVE = "Key-Store-Location";
    protected static final String KEY_STORE_PROPERTY = "javax.net.ssl.keyStore";
    private static final String KEY_STORE_PASSWORD_DIRECTIVE = "Key-Store-Password";
    protected static final String KEY_STORE_PASSWORD_PROPERTY = "javax.net.ssl.keyStorePassword";
    private static final String TRUST_STORE_PASSWORD_DIRECTIVE = "Trust-Store-Password";
    protected static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";
    private static final String TRUST_STORE_LOCATION_DIRECTIVE = "Trust-Store-Location";
    protected static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";

    /**
     * The placeholders {0} to {3} are filled in order from the Object array passed to text below.
     * They are key store, key password, trust store and trust password.
     */
    private String SSL_SETTINGS_LOG_MESSAGE = "SSL Settings:\n" +
                                "\t\t\tjavax.net.ssl.keyStore: {0}\n" +
                                "\t\t\tjavax.net.ssl.keyStorePassword: {1}\n" +
                                "\t\t\tjavax.net.ssl.trustStore: {2}\n" +
                                "\t\t\tjavax.net.ssl.trustStorePassword: {3}";
    
    //Reads the key and trust store settings and sets them as system properties
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap tokens = new HashMap();

        // Each handler writes its system property as soon as its directive is parsed. Because
        // system properties are shared across the JVM, this replaces any earlier value for every
        // later SSL use in the process.
        tokens.put(KEY_STORE_LOCATION_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                System.setProperty(KEY_STORE_PROPERTY, value);
                return true;
            }
        });
        tokens.put(KEY_STORE_PASSWORD_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                System.setProperty(KEY_STORE_PASSWORD_PROPERTY, value);
                System.out.println("Key Store Password: " + mask(value));
                return true;
            }
        });
        tokens.put(TRUST_STORE_LOCATION_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                System.setProperty(TRUST_STORE_PROPERTY, value);
                return true;
            }
        });
        tokens.put(TRUST_STORE_PASSWORD_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                System.setProperty(TRUST_STORE_PASSWORD_PROPERTY, value);
                System.out.println("Trust Store Password: " + mask(value));
                return true;
            }
        });
        // A directive that is absent leaves that system property as it was. The log that follows
        // reads the values back from System, so it shows what is actually in effect, not only what
        // this stanza set.
        verifyCompleteStanza(tokens);


        //log it
        text(65536L, getClass().getName(), "Fine",
             SSL_SETTINGS_LOG_MESSAGE,
             new Object[] { System.getProperty("javax.net.ssl.keyStore"), mask(System.getProperty("javax.net.ssl.keyStorePassword")), System.getProperty("javax.net.ssl.trustStore"), mask(System.getProperty("javax.net.ssl.trustStorePassword"))  });
    }

    //Hides a password in output, keeping null visible
    private static String mask(String value) {
        // A null value stays null, so the log still shows whether a password is set. Any other
        // value, even an empty one, becomes eight asterisks, so its length is not revealed.
        return (value == null) ? null : "********";
    }

}
