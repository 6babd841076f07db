package im.apps.cycles.ui;

/**
 * What the main page shows of the server itself.
 */
public class ServerInfo
{
    public final String name;

    public static ServerInfo create(String name)
    {
        return new ServerInfo(name);
    }

    private ServerInfo(String name)
    {
        this.name = name;
    }
}
