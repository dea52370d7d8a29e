/**
 * Server configuration data.
 */
public class ServerConfig {

    /**
     * Shared static settings for reaching the game servers, read and changed directly by other
     * classes; Register overwrites the two address fields from app properties at startup.
     */
    public static final int shortTimeout = 1000;
    public static final int longTimeout = 60000;
    public static final String navigatorPath = "/GameServlet/navigatorservlet";
    /**
     * Its path part matches navigatorPath, but the URL is a separate literal and is not built from
     * it.
     */
    public static String navigatorUrl = "http://10.0.0.172:80/GameServlet/navigatorservlet";
    public static String serverAddress = "203.0.113.10:80";
    public static final String defaultServerName = "默认服务器";
    /**
     * Null until assigned; userId defaults to 0.
     */
    public static KeyValue[] servers;
    public static boolean useProxy = false;
    public static int userId;
    public static String characterName = "";
    public static String sessionParam = "sid";
    public static final String clientVersion = "v1121.R20060522.1.1";

    public ServerConfig() {
    }
}
