/*
 * Lists two token sources as bare constants with no data or behaviour.
 */
package ct.security;

public enum TokenSource
{
    OAUTHBEARER,
    STATIC_TOKEN,
    ;
}
