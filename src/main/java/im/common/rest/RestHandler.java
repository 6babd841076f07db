/*
 * Answers one connection and returns the marker that RestConnection's send methods return.
 */
package im.common.rest;

public interface RestHandler
{
    RestResult handle(RestConnection connection);
}
