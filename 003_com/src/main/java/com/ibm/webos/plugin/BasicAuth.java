package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.BASE64;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashMap;

/**
 * Used to provide simple http basic authentication
 */
public class BasicAuth extends GenericPluggable implements HttpAuthPluggable 
{
    String[] encodedAuths; // the base 64 encoded usernames:passwords
    String[] userPwPairs; // the unencoded usernames:passwords

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);

        HashMap map = new HashMap(4);

        map.put("user-pw-pairs",new StringArrayTokenData() {
            protected boolean setValue(String[] val) {
                userPwPairs = val; return true;
            }
            });

        if(!verifyCompleteStanza(map)) 
            throw new PluggableException(config,
                                         "failed initialization");
        
        if (userPwPairs == null) {
            logConfigError("Keyword a user-pw pair is " +
                           "required but has not been specified");
            throw new PluggableException(config,
                                         "failed initialization");
        }

        else{
            // encode the authorization usernames and passwords
            encodedAuths = 
                new String[userPwPairs.length];

            String userName;
            String password;

            for(int i = 0; i < userPwPairs.length; i++){
                int seperator = userPwPairs[i].indexOf(':');
                if (seperator < 0) {
                    logConfigError("Keyword user-pw-pairs entry " +
                                   "must be of the form user:password");
                    throw new PluggableException(config,
                                                 "failed initialization");
                }
                
                userName = userPwPairs[i].substring(0, seperator);

                password = userPwPairs[i].substring(seperator + 1,
                                                    userPwPairs[i].
                                                    length());

                encodedAuths[i] = 
                    BASE64.encode(userName + ":" + password);
            }
            log("Encoded user and password");
        }
    }
    /**
     * Authorizes the request
     * @param request      The <code>HttpDaemonRequest</code>to be 
     *                     authorized
     * @param response     The <code>HttpDaemonResponse</code> to 
     *                     respond to on failure
     * @return             true if the request carries a known user
     *                     name and password
     */
    public boolean authorize(HttpDaemonRequest request, 
                             HttpDaemonResponse response)
    {
        try{
            String authHeader = request.getHeader("Authorization");

            // if there is none
            if (authHeader == null) 
                return setFailedStatus(response, "No authorization " +
                                       "sent");

            // remove any leading or trailing white space
            authHeader = authHeader.trim();

            // if it isn't a basic authentication type
            if(!authHeader.substring(0, authHeader.indexOf(' ')).
               equalsIgnoreCase("basic")){
                return setFailedStatus(response, "Authorization type " +
                                       "must be Basic");
            }

            // take the encoded user name and password
            authHeader = authHeader.substring(authHeader.indexOf(' ') 
                                              + 1, authHeader.length());

            // check to see whether I recognize any
            // of the perviously made encodedNames
            for(int i = 0; i < encodedAuths.length; i++){
                if(encodedAuths[i].equals(authHeader))
                    return true;
            }
            // if not then the username & password were incorrect
            return setFailedStatus(response, "Invalid user name or " +
                                   "password");
        }catch(StringIndexOutOfBoundsException e){
            return setFailedStatus(response, "Incorrectly formated" +
                                   " Authorization Header");
        }
    }       
    public boolean setFailedStatus(HttpDaemonResponse response,
                                   String message){
        response.setStatus(401, 
                           message);
        return false;
    }
}
