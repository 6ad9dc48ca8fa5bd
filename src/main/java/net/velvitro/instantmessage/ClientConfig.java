package net.velvitro.instantmessage;

import net.velvitro.instantmessage.enums.BMessengerError;

/**
 * Holds connection settings. The constructor overwrites every default.
 */
public class ClientConfig {
    private String host = "";
    private Integer port = 0;
    private Boolean debug = false;
    private String userToken = "";
    private Boolean verbose = false;
    private Integer pollInterval = 3;
    private Integer timeout = 15;
    private Boolean secure = true;

    /**
     * ClientConfig constructor
     * @param host Address of the WebSockets Message Center
     * @param port Port used for Socket connexions
     * @param debug Enable debug mode
     * @param userToken User Token used for the current connexion.
     * @param verbose Enable verbose mode
     * @param pollInterval Delay in seconds between every execution of pending tasks containing the user actions during
     *                     the application lifecycle
     * @param timeout Seconds after a disconnection before pending actions fail
     * @param secure Make WebSockets connections over SSL
     * @throws BadConfigurationException When the host or the user token is empty or the port is not positive
     */

    public ClientConfig(String host, Integer port, Boolean debug, String userToken, Boolean verbose, Integer pollInterval, Integer timeout, Boolean secure)
        throws BadConfigurationException {
        // host, port and userToken must be non-null. Checks run in order host, port, token, and
        // only the first failure is reported.
        if (host.isEmpty()) {
            throw new BadConfigurationException(BMessengerError.WSHostEmpty);
        }
        if (port <= 0) {
            throw new BadConfigurationException(BMessengerError.WSPortEmpty);
        }
        if (userToken.isEmpty()) {
            throw new BadConfigurationException(BMessengerError.UserTokenEmpty);
        }
        this.host = host;
        this.port = port;
        this.debug = debug;
        this.userToken = userToken;
        this.verbose = verbose;
        // start() uses pollInterval * 1000 as a Timer period, and Timer requires a positive
        // period.
        this.pollInterval = pollInterval;
        // Compared against whole seconds elapsed since a disconnect.
        this.timeout = timeout;
        this.secure = secure;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUserToken() {
        return userToken;
    }

    public Integer getPollInterval() {
        return pollInterval;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Boolean isSecure() {
        return secure;
    }
}
