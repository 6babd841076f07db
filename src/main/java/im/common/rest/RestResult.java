package im.common.rest;

/**
 * What a handler returns: a sign that its connection was answered.
 */
public final class RestResult
{
    static final RestResult sent = new RestResult();

    private RestResult()
    {
    }
}
